/*
 * Shows a titled list with one entry preselected and reports the picked index to the callback,
 * closing the dialog on the first tap.
 */
package com.brivefen.commons.dialogs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SingleChoiceDialog(val activity: AppCompatActivity,
                         items: Array<String>,
                         val title: String,
                         val selected: Int,
                         val callback: (type: Int) -> Unit) : DialogInterface.OnClickListener {

    init {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title).setSingleChoiceItems(items, selected, this)
                .show()
    }

    /**
     * Runs on each item tap. The index comes from the list view's checked position rather than
     * which, and dismissing right away means there is no separate confirm button.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val listView = (dialog as AlertDialog).listView
        callback(listView.checkedItemPosition)
        dialog.dismiss()
    }
}
