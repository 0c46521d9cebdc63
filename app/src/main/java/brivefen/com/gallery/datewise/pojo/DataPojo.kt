/*
 * Holds a file's name, path, modified value and MIME type as a ListItem.
 */
package brivefen.com.gallery.datewise.pojo

data class DataPojo(
    var fileName: String,
    var filePath: String,
    var dataModified: String,
    var mimeType: String
) : ListItem() {
    override fun getListItemType(): Int {
        TODO("not implemented")
    }
}
