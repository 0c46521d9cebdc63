/*
 * Queries MediaStore for images whose path ends in one of photoExtensions, grouped so one row
 * comes back per bucket, and turns each row's parent directory into a Folders record written
 * through foldersDao. getAllFolders only upserts and returns those records. refreshFolder runs the
 * same query but also deletes folders with no images left, prunes FolderDetails rows whose files
 * are gone, and drops stored folder names the query no longer yields. Both depend on
 * getSelectionQuery and getSelectionArgsQuery emitting one placeholder and one argument per
 * extension, in the same order. getSortedImages sorts a FolderDetails list in place, with the
 * direction taken from a stored preference.
 */
package unnamed

import android.provider.MediaStore
import com.ixvenix.ApplicationBootstrap
import com.brivefen.commons.photoExtensions
import com.brivefen.commons.extentions.getStringValue
import com.brivefen.commons.extentions.getDirectorySize
import com.brivefen.commons.extentions.getSize
import com.brivefen.commons.helper.AlphanumericComparator
import java.io.File
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.database.Folders
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppLogger
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.ImageDetailsPojo
import brivefen.com.gallery.utils.SharedPreferenceConstants

object NewImageLoder {
    val imagesMap = HashMap<String, ArrayList<ImageDetailsPojo>>()


    /**
     * Upserts each folder into the database as it goes and returns them in cursor order; the list
     * is empty if the query returns null or no rows.
     */
    fun getAllFolders(): ArrayList<Folders> {
        val folders = ArrayList<Folders>()

        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // the selection closes the WHERE clause early so that rows are grouped by bucket
        val selection: String = "${getSelectionQuery(0)} bucket_id IS NOT NULL) GROUP BY (bucket_id"
        // Must match the placeholders: with three extensions, getSelectionQuery emits three "LIKE
        // ?" and this array holds three patterns.
        val selectionArgs: Array<String> = getSelectionArgsQuery(0).toTypedArray()
        val sortOrder: String? = null

        // The cursor is nullable, so a null result skips the loop, and use closes the cursor
        // afterwards.
        ApplicationBootstrap.context.applicationContext.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    // The path of whichever row the provider returns for the group becomes the
                    // folder's third Folders argument.
                    val path: String = cursor.getStringValue(MediaStore.Images.Media.DATA)
                    AppLogger.deBug("Test==", path)
                    val file = File(path)
                    val parent = file.parent
                    val parentFile = File(parent)
                    AppLogger.deBug("Test==parent ", parentFile.path)
                    // Only element 1 of the returned array is used, as the folder's image count.
                    val imageCount = parentFile.getDirectorySize(photoExtensions)
                    val folder = Folders(
                            null,
                            parentFile.path,
                            path,
                            parentFile.name,
                            imageCount[1].toInt(),
                            parentFile.lastModified(),
                            parentFile.lastModified(),
                            parentFile.getSize(),
                            0,
                            AppConstants.TYPE_IMAGES
                    )
                    // The write happens per row, so the database is updated even for folders added
                    // before a later row fails.
                    ApplicationBootstrap.galleryDB.foldersDao().insertOrUpdate(folder)
                    folders.add(folder)
                } while (cursor.moveToNext())
            }
        }

        return folders
    }

    fun refreshFolder() {
        // Collects directory names, not full paths, of folders that still hold images; the final
        // sweep deletes any stored name absent from it.
        val list = ArrayList<String>()
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val selection: String = "${getSelectionQuery(0)} bucket_id IS NOT NULL) GROUP BY (bucket_id"
        val selectionArgs: Array<String> = getSelectionArgsQuery(0).toTypedArray()
        val sortOrder: String? = null
        ApplicationBootstrap.context.applicationContext.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val path: String = cursor.getStringValue(MediaStore.Images.Media.DATA)
                    AppLogger.deBug("Test==", path)
                    val file = File(path)
                    val parent = file.parent
                    val parentFile = File(parent)
                    AppLogger.deBug("Test==parent ", parentFile.path)
                    val imageCount = parentFile.getDirectorySize(photoExtensions)

                    // A directory with no matching images loses its Folders row (by name) and
                    // every FolderDetails row stored under its absolute path.
                    if (imageCount[1].toInt() == 0) {
                        ApplicationBootstrap.galleryDB.foldersDao().deleteFolder(parentFile.name)
                        ApplicationBootstrap.galleryDB.folderDetailsDao().getMediaFromPath(parentFile.absolutePath, AppConstants.TYPE_IMAGES).forEach {
                            ApplicationBootstrap.galleryDB.folderDetailsDao().deleteMediaFromPath(it.path)
                        }
                    } else {
                        ApplicationBootstrap.galleryDB.folderDetailsDao().getMediaFromPath(parentFile.absolutePath, AppConstants.TYPE_IMAGES).also {
                            // drop stored entries whose files no longer exist
                            if (imageCount[1].toInt() < it.size) {
                                it.forEach {
                                    if (!File(it.path).exists()) {
                                        ApplicationBootstrap.galleryDB.folderDetailsDao().deleteMediaFromPath(it.path)
                                    }
                                }
                            }
                        }

                        // Recorded only in this branch, so an emptied folder is also removed by
                        // the final sweep.
                        list.add(parentFile.name)

                        val folder = Folders(
                                null,
                                parentFile.path,
                                path,
                                parentFile.name,
                                imageCount[1].toInt(),
                                parentFile.lastModified(),
                                parentFile.lastModified(),
                                parentFile.getSize(),
                                0,
                                AppConstants.TYPE_IMAGES
                        )
                        ApplicationBootstrap.galleryDB.foldersDao().insertOrUpdate(folder)
                    }
                } while (cursor.moveToNext())
            }
        }

        // Deletes any stored image folder whose name this query did not yield, such as a directory
        // that no longer appears in MediaStore at all.
        ApplicationBootstrap.galleryDB.foldersDao().getAllFolderNames(AppConstants.TYPE_IMAGES).forEach {
            if (!list.contains(it)) {
                ApplicationBootstrap.galleryDB.foldersDao().deleteFolder(it)
            }
        }
    }

    private fun getSelectionQuery(filterMedia: Int): String {
        val selection = StringBuilder()
        selection.append("(")
        photoExtensions.forEach {
            selection.append(MediaStore.MediaColumns.DATA + " LIKE ? OR ")
        }

        // With two extensions this yields "(_data LIKE ? OR _data LIKE ? ) AND ": trim drops the
        // trailing space before the last "OR" is cut off.
        return selection.toString().trim().removeSuffix("OR") + ") AND "
    }

    private fun getSelectionArgsQuery(filterMedia: Int): ArrayList<String> {
        val selectionArgs = ArrayList<String>()
        // one LIKE argument per photo extension
        photoExtensions.forEach {
            // The leading % makes the pattern match any path ending in the extension, e.g. "%.jpg"
            // for ".jpg".
            selectionArgs.add("%$it")
        }
        return selectionArgs
    }

    /**
     * Sorts the given list in place and returns that same list; mode 1 is by name, 2 by modified
     * time, 3 by size, anything else by modified time.
     */
    fun getSortedImages(source: ArrayList<FolderDetails>, sorting: Int): ArrayList<FolderDetails> {
        return source.apply {
            sortWith(kotlin.Comparator { o1, o2 ->
                var result = when (sorting) {
                    // Both names are lowercased first, so case does not affect the order.
                    1 -> AlphanumericComparator().compare(o1.name.toLowerCase(), o2.name.toLowerCase())
                    2 -> o1.modified.compareTo(o2.modified)
                    3 -> o1.size.compareTo(o2.size)
                    else -> o1.modified.compareTo(o2.modified)
                }
                // The preference is read on every comparison; DECNDING_ORDER negates the result,
                // so sizes 10 and 20 give 1 instead of -1 and 20 sorts first.
                result *= when (AppSharedPreference.fetchIntPreference("ot", SharedPreferenceConstants.KEY_SELECTED_ORDER_TYPE_DEFULT)) {
                    AppConstants.DECNDING_ORDER -> -1
                    else -> 1
                }
                return@Comparator result
            })
        }
    }
}
