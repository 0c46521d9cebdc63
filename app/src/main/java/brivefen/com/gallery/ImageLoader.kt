/*
 * Reads image rows from MediaStore's external and internal image tables into a map keyed by folder
 * display name, and sorts folder lists by name, modification time or size. loadImages fills the
 * shared imagesMap once; later calls return that same map without querying again, so the object
 * works as a process-wide cache. The external query's WHERE text is built by getSelectionQuery
 * plus a GROUP BY suffix, and its ? placeholders are filled from getSelectionArgsQuery in the same
 * extension order. The two sorting methods use one comparison scheme but read their ascending or
 * descending flag from different preference keys.
 */
package brivefen.com.gallery

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import com.brivefen.commons.photoExtensions
import com.brivefen.commons.extentions.getStringValue
import com.brivefen.commons.helper.AlphanumericComparator

import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.database.Folders
import brivefen.com.gallery.datewise.pojo.DataPojo
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppLogger
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.ImageDetailsPojo
import brivefen.com.gallery.utils.SharedPreferenceConstants

import java.io.File

object ImageLoader {
    /**
     * Maps a folder display name to the images found in it. It is filled by loadImages and never
     * cleared here, so its contents last for the life of the process.
     */
    val imagesMap = HashMap<String, ArrayList<ImageDetailsPojo>>()
    val dateMap = HashMap<String, ArrayList<DataPojo>>()

    /**
     * Returns imagesMap itself, not a copy. Each entry is built from the file name, path, MIME
     * type, date in milliseconds, file length in bytes and parent path.
     */
    fun loadImages(context: Context): HashMap<String, ArrayList<ImageDetailsPojo>> {
        // Keeps the last non-null date value when the column is null
        var dateTaken = "0"
        // Only an empty map starts the queries; once anything has been loaded, later calls skip
        // both cursors.
        if (imagesMap.size == 0) {
            val projection = arrayOf(MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.LATITUDE,
                    MediaStore.Images.Media.LONGITUDE)
            // getSelectionQuery ends with ") AND " and leaves one bracket open. Appending this
            // text completes the condition and adds GROUP BY bucket_id, so the external query
            // returns rows grouped per bucket rather than one row per image.
            val selection = ImageLoader.getSelectionQuery(0) + " bucket_id IS NOT NULL) GROUP BY (bucket_id"
            val selectionArgs = ImageLoader.getSelectionArgsQuery(0)
            val sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC"
            val cursor = context.applicationContext.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs.toTypedArray(),
                    sortOrder)
            // use closes the cursor even if reading a row throws.
            cursor?.use {
                AppLogger.deBug("Test==", "Count " + it.count)
                while (it.moveToNext()) {
                    val img = Uri.parse(it.getStringValue(MediaStore.Images.Media.DATA))
                    val folder = it.getStringValue(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                    val mime = it.getStringValue(MediaStore.Images.Media.MIME_TYPE)
                    dateTaken = it.getString(it.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) ?: dateTaken
                    AppConstants.dateFromMillSeconds(dateTaken.toLong() * 1000)
                    val file = File(img.toString())
                    // getOrPut creates a folder's list the first time that folder appears.
                    // DATE_ADDED is in seconds, so it is multiplied by 1000; for example,
                    // 1500000000 becomes 1500000000000 ms.
                    imagesMap.getOrPut(folder) { ArrayList() }
                        .add(ImageDetailsPojo(file.name, file.path, mime, dateTaken.toLong() * 1000, file.length(), file.parent!!))
                }
            }


            // This query has no selection or grouping, so every internal-storage image row is
            // visited and added, not one per folder.
            val internalCursor = context.applicationContext.contentResolver.query(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")
            if (internalCursor != null) {
                while (internalCursor.moveToNext()) {
                    val img = Uri.parse(internalCursor.getString(internalCursor.getColumnIndex(MediaStore.Images.Media.DATA)))
                    val folder = internalCursor.getString(internalCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
                    val datModified = internalCursor.getString(internalCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                    val mime = internalCursor.getString(internalCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))
                    val date = AppConstants.dateFromMillSeconds(datModified.toLong() * 1000)
                    // Keys are folder display names, as in the external pass, so internal images
                    // join any list already created for a folder with the same name.
                    if (!imagesMap.containsKey(folder)) {
                        val imagesList = ArrayList<ImageDetailsPojo>()
                        imagesMap.put(folder, imagesList)
                    }
                    val file = File(img.toString())
                    imagesMap.getValue(folder).add(ImageDetailsPojo(file.name, file.path, mime, datModified.toLong() * 1000, file.length(), file.parent!!))

                }
                internalCursor.close()
            }

            return imagesMap
        } else {
            return imagesMap
        }
    }

    /**
     * Sorts source in place and returns the same list. A sorting value of 1 compares lowercased
     * folder names with AlphanumericComparator, 3 compares size, and 2 or any other value compares
     * modified.
     */
    fun getSortedFolders(source: ArrayList<Folders>, sorting: Int): ArrayList<Folders> {
        source.sortWith(object : Comparator<Folders> {
            override fun compare(o1: Folders?, o2: Folders?): Int {
                var compare = 0

                when (sorting) {
                    2 -> {
                        if (o1!!.modified < o2!!.modified) compare = -1 else if (o1!!.modified == o2!!.modified) compare = 0 else compare = 1

                    }

                    3 -> {
                        if (o1!!.size < o2!!.size) compare = -1 else if (o1!!.size == o2!!.size) compare = 0 else compare = 1

                    }
                    1 -> compare = AlphanumericComparator().compare(o1!!.folderName.toLowerCase(), o2!!.folderName.toLowerCase())

                    else -> {
                        if (o1!!.modified < o2!!.modified) compare = -1 else if (o1!!.modified == o2!!.modified) compare = 0 else compare = 1


                    }
                }

                // The preference is read on every comparison. When it equals DECNDING_ORDER the
                // sign flips: sizes 10 and 20 give -1, which becomes 1, so the 20 folder comes
                // first.
                if (AppSharedPreference.fetchIntPreference("ot", SharedPreferenceConstants.KEY_SELECTED_ORDER_TYPE_DEFULT) == AppConstants.DECNDING_ORDER) {
                    compare *= -1
                }

                return compare

            }
        })

        return source
    }

    /**
     * Same scheme as getSortedFolders, applied to FolderDetails and its name field. Its order flag
     * is stored under "otfd" instead of "ot", so the two kinds of list can be ordered
     * independently.
     */
    fun getSortedFolderDetails(source: ArrayList<FolderDetails>, sorting: Int): ArrayList<FolderDetails> {
        source.sortWith(object : Comparator<FolderDetails> {
            override fun compare(o1: FolderDetails?, o2: FolderDetails?): Int {
                var compare = 0

                when (sorting) {
                    2 -> {
                        if (o1!!.modified < o2!!.modified) compare = -1 else if (o1!!.modified == o2!!.modified) compare = 0 else compare = 1

                    }

                    3 -> {
                        if (o1!!.size < o2!!.size) compare = -1 else if (o1!!.size == o2!!.size) compare = 0 else compare = 1

                    }
                    1 -> compare = AlphanumericComparator().compare(o1!!.name.toLowerCase(), o2!!.name.toLowerCase())
                    else -> {
                        if (o1!!.modified < o2!!.modified) compare = -1 else if (o1!!.modified == o2!!.modified) compare = 0 else compare = 1

                    }
                }

                if (AppSharedPreference.fetchIntPreference("otfd", SharedPreferenceConstants.KEY_SELECTED_ORDER_TYPE_DEFULT) == AppConstants.DECNDING_ORDER) {
                    compare *= -1
                }

                return compare

            }
        })

        return source
    }

    /**
     * Returns one "_data LIKE ?" per photo extension, OR-ed in brackets, followed by " AND ". The
     * caller must append a further condition and the closing text.
     */
    private fun getSelectionQuery(filterMedia: Int): String {
        var selection: String = "("
        // With two extensions, the loop builds "(_data LIKE ? OR _data LIKE ? OR ". trim drops the
        // trailing space, removeSuffix drops the final OR, and the return adds ") AND ", giving
        // "(_data LIKE ? OR _data LIKE ? ) AND ".
        photoExtensions.forEach { selection += MediaStore.Images.Media.DATA + " LIKE ? OR " }

        return selection.trim().removeSuffix("OR") + ") AND "
    }

    /**
     * Must supply one value per '?' in the text from getSelectionQuery: "%ext" for each photo
     * extension, in the same order.
     */
    private fun getSelectionArgsQuery(filterMedia: Int): ArrayList<String> {
        val selectionArgs: ArrayList<String> = ArrayList()
        // Each value is prefixed with %, so the LIKE matches any _data path ending in that
        // extension; for example, .jpg becomes %.jpg.
        photoExtensions.forEach { selectionArgs.add("%$it") }


        return selectionArgs
    }


}
