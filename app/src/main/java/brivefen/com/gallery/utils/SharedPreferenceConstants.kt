/*
 * Groups keys for lock, vibration, rate prompt, grid span, view type and sorting. Sort and order
 * keys have separate FD and FOLDER_DETAELS variants for the folder details screen.
 */
package brivefen.com.gallery.utils

/**
 * Keys for values stored in shared preferences.
 */

object SharedPreferenceConstants {

    const val KEY_SWITCH_FINGER_PRINT:String = "KEY_SWITCH_FINGER_PRINT"
    const val KEY_SWITCH_VIBRATE:String = "KEY_SWITCH_VIBRATE"
    const val KEY_PASSWORD_LOCK:String = "KEY_PASSWORD_LOCK"
    const val KEY_LOCK_TYPE:String = "KEY_LOCK_TYPE"

    const val KEY_DONTSHOWRATEUS:String = "rateus"
    const val KEY_APP_OPEN_COUNT:String = "opencount"

    const val KEY_GRID_SPAN:String = "gs"
    const val KEY_GRID_SPAN_DW:String = "dw"
    const val KEY_SELECTED_SORT_TYPE:String = "st"
    const val KEY_SELECTED_ORDER_TYPE:String = "ot"
    /**
     * Unlike its neighbours this is an Int value, not a key string; it equals DECNDING_ORDER in
     * AppConstants.
     */
    const val KEY_SELECTED_ORDER_TYPE_DEFULT = 1

    const val KEY_VIEW_TYPE = "vt"
    const val KEY_SELECTED_ORDER_TYPE_FOLDER_DETAELS = "otfd"
    const val KEY_SELECTED_SORT_TYPE_FOLDER_DETAELS = "stfd"

    const val KEY_SELECTED_SORT_RADIO = "sort"
    const val KEY_SELECTED_OPTION_RADIO = "sort_Selected"

    const val KEY_SELECTED_SORT_FD_RADIO = "sort_fd"
    const val KEY_SELECTED_OPTION_FD_RADIO = "sort_Selected_fd"

}
