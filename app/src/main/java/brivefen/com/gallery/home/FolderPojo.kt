/*
 * Holds one folder's name, image count, cover path, size, timestamp and path.
 */
package brivefen.com.gallery.home

data class FolderPojo(
    var folderName:String,
    var imagesCount:String,
    var imagePath:String,
    val folderSize:Long,
    val lastModified:Long,
    val folderPath:String
)
