/*
 * Wraps a date string as a ListItem whose type is AppConstants.TYPE_DATE.
 */
package brivefen.com.gallery.datewise.pojo

import brivefen.com.gallery.utils.AppConstants

data class DatePojo (var date:String): ListItem() {
    override fun getListItemType(): Int {
       return AppConstants.TYPE_DATE
    }

}
