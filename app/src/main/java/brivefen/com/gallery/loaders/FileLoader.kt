/*
 * Queries the device media store for image and video files and keeps those that exist outside
 * hidden and Android/data folders. It saves each one to the gallery database and builds a
 * date-grouped list. getFoldersToScan filters by extension with a LIKE clause, while
 * getLatestFileFolders scans the 200 newest ids, and both pass their cursor to parseCursor.
 * Results accumulate in the shared list and dataList, which only getRefreshedData clears before
 * rebuilding them from database rows.
 */
package brivefen.com.gallery.loaders

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

import com.ixvenix.ApplicationBootstrap
import com.brivefen.commons.photoExtensions
import com.brivefen.commons.rawExtensions
import com.brivefen.commons.videoExtensions
import com.brivefen.commons.extentions.getSize
import com.brivefen.commons.extentions.getStringValue
import com.brivefen.commons.extentions.getVideoDuration

import java.io.File

import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.datewise.pojo.DatePojo
import brivefen.com.gallery.datewise.pojo.ListItem
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppLogger

object FileLoader {

    /**
     * Display list: a DatePojo header before the first item of each date, followed by
     * FolderDetails items. It is returned by reference, so every caller shares the same instance.
     */
    val list = ArrayList<ListItem>()
    /**
     * Holds the same FolderDetails as list, in the same order, without headers.
     */
    val dataList = ArrayList<FolderDetails>()

    fun getFoldersToScan(): ArrayList<ListItem> {
        val contentUri: Uri = MediaStore.Files.getContentUri("external")

        val projections = arrayOf(
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_TAKEN
        )
        val sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC"

            // The selection holds one DATA LIKE ? per argument built next, so the two counts must
            // stay equal.
            val selection = getSelectionQuery()
            val selectionArgs = getSelectionArgsQuery().toTypedArray()

        var folderList:ArrayList<ListItem>
        // A null cursor, which parseCursor dereferences with !!, or any query error lands in the
        // catch. Either way a new empty list is returned instead of the shared one.
        try {
            folderList = parseCursor(
                ApplicationBootstrap.context.contentResolver.query(
                contentUri, projections, selection, selectionArgs, sortOrder
            ))
        } catch (e: Exception) {
            folderList= ArrayList()
        }
        return folderList
    }


    fun getLatestFileFolders(){
        val contentUri: Uri = MediaStore.Files.getContentUri("external")


        val projections = arrayOf(
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_TAKEN
        )
        // Declared outside the try so that finally can close it even when parsing throws.
        var photoCursor: Cursor? = null

        try {
            // The scan is capped at the 200 highest ids; the result is used only for its inserts and
            // list updates. Since Android 11 the media store refuses LIMIT in the sort order and
            // takes the limit as a query argument.
            photoCursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ApplicationBootstrap.context.contentResolver.query(
                contentUri, projections, Bundle().apply {
                    putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "_id DESC")
                    putInt(ContentResolver.QUERY_ARG_LIMIT, 200)
                }, null
            ) else ApplicationBootstrap.context.contentResolver.query(
                contentUri, projections, null, null, "_id DESC LIMIT 200"
            )
            // The return value is dropped; the effect is the database inserts and the growth of
            // list and dataList.
            parseCursor(photoCursor)
        } catch (e: Exception) {
            // A failed scan is ignored
        } finally {
            photoCursor?.close()
        }
    }

    /**
     * Produces 1 + photo + video + raw + 1 patterns, with gif first and svg last. Each pattern is
     * '%' plus the extension, so LIKE matches paths ending in that text.
     */
    private fun getSelectionArgsQuery(): ArrayList<String> {
        val selectionArgs = ArrayList<String>()
        selectionArgs.add("%.gif")

        for (extension in photoExtensions) {
            selectionArgs.add("%$extension")
        }
        for (extension in videoExtensions) {
            selectionArgs.add("%$extension")
        }

        for (extension in rawExtensions) {
            selectionArgs.add("%$extension")
        }


        selectionArgs.add("%.svg")
        return selectionArgs
    }

    /**
     * Needs a non-null cursor, which use closes when done, even on exception. It appends to list
     * and dataList without clearing them, and datesList is new per call, so headers are
     * deduplicated only within one call. Example: rows dated A, A, B add [header A, f1, f2, header
     * B, f3] to list and [f1, f2, f3] to dataList.
     */
    private fun parseCursor(cursor: Cursor?): ArrayList<ListItem> {
        AppLogger.deBug("TEst","Start Time " + System.currentTimeMillis())
        val datesList = HashSet<String>()
        cursor!!.use {
            // An empty cursor skips the loop and returns list unchanged.
            if (it.moveToFirst()) {
            do {
                val path = it.getStringValue(MediaStore.Files.FileColumns.DATA)

                val file = File(path)
                if (file.exists()) {
                    // Hidden files and app-private folders are skipped
                    if (!path.contains("/.") && !path.contains("/Android/data/")) {
                        var folderDetails : FolderDetails ?= null
                        // file.extension is the text after the last dot. A path that the query
                        // matched only through the gif, svg or raw patterns is kept only if its
                        // extension is also in one of these two sets.
                        if (photoExtensions.contains(file.extension)) {
                            folderDetails =
                                FolderDetails(null, file.name, path, file.parentFile.path, file.lastModified(), file.lastModified(), file.getSize(), AppConstants.TYPE_IMAGES, 0)
                            ApplicationBootstrap.galleryDB.folderDetailsDao().insert(folderDetails)
                        } else if (videoExtensions.contains(file.extension)) {
                            // Videos also store a duration read from the path, where images store
                            // 0.
                            folderDetails = FolderDetails(null, file.name, path, file.parentFile.path, file.lastModified(), file.lastModified(), file.getSize(), AppConstants.TYPE_VIDEOS,  path.getVideoDuration())
                            ApplicationBootstrap.galleryDB.folderDetailsDao().insert(folderDetails)
                        }else {
                            // In a Kotlin do-while, continue goes on to the moveToNext condition,
                            // so the row is skipped without ending the loop.
                            continue
                        }
                        folderDetails?.let { folderDetail ->
                            val dateToCheck = AppConstants.dateFromMillSeconds(file.lastModified())
                            if (!datesList.contains(dateToCheck)) {
                                this.list.add(DatePojo(AppConstants.getMyPrettyDate(file.lastModified())))
                                this.list.add(folderDetail)
                                dataList.add(folderDetail)
                                datesList.add(dateToCheck)
                            } else {
                                this.list.add(folderDetail)
                                dataList.add(folderDetail)
                            }
                        }


                    }
                }
            } while (it.moveToNext())
        }
    }
        AppLogger.deBug("TEst","End Time " + System.currentTimeMillis())
        return this.list
    }
    /**
     * Appends one 'DATA LIKE ? OR ' per photo, video and raw extension, plus two more for gif and
     * svg, which matches the argument count. trim drops the last space so removeSuffix can strip
     * the final OR. Example: 2 photo, 1 video and 0 raw extensions give five LIKE terms joined by
     * four ORs.
     */
    private fun getSelectionQuery(): String {
        val selections = StringBuilder()

        for (ext in photoExtensions) {
            selections.append(MediaStore.Files.FileColumns.DATA + " LIKE ? OR ")
        }
        for (ext in videoExtensions) {
            selections.append(MediaStore.Files.FileColumns.DATA + " LIKE ? OR ")
        }
        selections.append(MediaStore.Files.FileColumns.DATA + " LIKE ? OR ")
        for (ext in rawExtensions) {
            selections.append(MediaStore.Files.FileColumns.DATA + " LIKE ? OR ")
        }
        selections.append(MediaStore.Files.FileColumns.DATA + " LIKE ? OR ")
        return selections.toString().trim().removeSuffix("OR")
    }

     /**
      * Rebuilds list and dataList from database rows in the given order, grouping headers by each
      * row's modified time. Both lists are cleared first, so earlier scan results are dropped.
      * Rows whose file is gone are deleted from the database and left out.
      */
     fun getRefreshedData(data: List<FolderDetails>): ArrayList<ListItem> {
         list.clear()
         dataList.clear()
         val datesList = HashSet<String>()
         for (folderDetails in data) {
             val dbFileExist = File(folderDetails.path).exists()
             if (dbFileExist) {
                 val dateToCheck = AppConstants.dateFromMillSeconds(folderDetails.modified)
                 if (!datesList.contains(dateToCheck)) {
                     AppLogger.deBug("Test===",folderDetails.toString() + ".modified")
                     AppLogger.deBug("Test====", "date == $dateToCheck")
                     this.list.add(DatePojo(AppConstants.getMyPrettyDate(folderDetails.modified)))
                     this.list.add(folderDetails)
                     dataList.add(folderDetails)
                     datesList.add(dateToCheck)
                 } else {
                     this.list.add(folderDetails)
                     dataList.add(folderDetails)
                 }
             } else {
                 ApplicationBootstrap.galleryDB.folderDetailsDao().deleteMedia(folderDetails)
             }
         }
         return this.list
     }
}
