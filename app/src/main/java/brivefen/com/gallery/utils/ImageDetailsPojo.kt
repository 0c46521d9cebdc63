/*
 * Holds one media file's name, path, MIME type, modification time, size and folder.
 */
package brivefen.com.gallery.utils

data class ImageDetailsPojo(
    var displayName: String,
    var filePath: String,
    var mimeType: String,
    var dataModifiedLong: Long,
    var fileSize: Long,
    var folderPath: String
)
