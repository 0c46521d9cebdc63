/*
 * Base type for entries that each report an integer kind through getListItemType.
 */
package brivefen.com.gallery.datewise.pojo

abstract class ListItem {
    abstract fun getListItemType(): Int
}
