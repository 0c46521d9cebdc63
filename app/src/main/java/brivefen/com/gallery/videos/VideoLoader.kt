/*
 * Reads videos from the Android media store, groups them by bucket, and builds folder summaries.
 * It also upserts video folders into the gallery database. getVideos clears and refills the shared
 * videoMap and folderList, sorts folderList in place by the "st" preference, and returns the map.
 * getSortedFolders and getSortedVideos sort in place and flip the result when the "ot" preference
 * selects descending order. getAllFolders and refreshFolders build their selection from
 * videoExtensions through getSelectionQuery and getSelectionArgsQuery, and write one Folders row
 * per returned row; refreshFolders then deletes stored names that were not seen.
 */
package brivefen.com.gallery.videos

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import androidx.loader.content.CursorLoader

import com.ixvenix.ApplicationBootstrap
import com.ixvenix.home.VideoFolderPojo
import com.ixvenix.home.VideoPojo
import com.brivefen.commons.videoExtensions
import com.brivefen.commons.extentions.getDirectorySize
import com.brivefen.commons.extentions.getSize
import com.brivefen.commons.extentions.getStringValue
import com.brivefen.commons.helper.AlphanumericComparator

import java.io.File

import brivefen.com.gallery.database.Folders
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppLogger
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.SharedPreferenceConstants

object VideoLoader {

    /**
     * These persist across calls; each getVideos call clears them and fills them again.
     */
    val videoMap = HashMap<String, ArrayList<VideoPojo>>()
    /**
     * Holds one summary per bucket name, created from the first qualifying video of that bucket,
     * and is left in the order set by getSortedFolders.
     */
    val folderList = ArrayList<VideoFolderPojo>()

    /**
     * Only getVideos queries this URI; the database methods use EXTERNAL_CONTENT_URI directly.
     */
    internal var uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    /**
     * Projection for getVideos, which looks up each of these columns by name on every row.
     */
    internal var columns =
        arrayOf(
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.ARTIST,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.DATA
        )

    /**
     * Returns the shared videoMap itself, so a later call clears the map a caller is still
     * holding.
     */
    fun getVideos(context: Context): HashMap<String, ArrayList<VideoPojo>> {
        // loadInBackground runs the query synchronously on the calling thread.
        val cursorLoader = CursorLoader(context, uri, columns, null, null, null)
        val videoCursor = cursorLoader.loadInBackground()
        videoMap.clear()
        folderList.clear()

        // With a null or empty cursor, both collections stay empty, but the empty folder list is
        // still sorted.
        if (videoCursor != null && videoCursor.moveToFirst()) {
            do {
                val bucketName: String =
                    videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME))
                val id: String =
                    videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID))
                val fileName: String =
                    videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE))
                val dateTaken: String =
                    videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED))
                // A video the media store has no duration for counts as 0 ms, so it is skipped below.
                val duration: String =
                    videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)) ?: "0"
                val coverImage: String =
                    videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA))


                // Duration is parsed from text, e.g. "2000" becomes 2000 ms before formatting.
                val videoTime = AppConstants.formatTime(duration.toLong())
                // The size comes from the file on disk, so a file that no longer exists reports
                // length 0 and gives "0.00KB".
                val size: String = fileSize(File(coverImage).length())

                val videoPojo =
                    VideoPojo(bucketName, id, fileName, coverImage, videoTime, dateTaken, size)

                // skip clips of 1.5 seconds or less
                if (duration.toInt() > 1500) {
                    // The folder summary describes the parent directory of the first video seen
                    // for the bucket.
                    val parentFile: File = File(coverImage).parentFile

                    // Grouping is keyed by bucket display name, so two buckets that share a name
                    // are merged into one list and one folder summary.
                    if (!videoMap.containsKey(bucketName)) {
                        val list = ArrayList<VideoPojo>()
                        list.add(videoPojo)
                        videoMap[bucketName] = list

                        // Index 1 of this result is stored as text and index 0 is stored as it is
                        // in the summary.
                        val filesSizeArray = parentFile.getDirectorySize(videoExtensions)

                        folderList.add(
                            VideoFolderPojo(
                                parentFile.name,
                                filesSizeArray[1].toString(),
                                coverImage,
                                parentFile.lastModified(),
                                filesSizeArray[0]
                            )
                        )
                    } else {
                        videoMap[bucketName]?.add(videoPojo)
                    }
                }
            } while (videoCursor.moveToNext())
        }
        videoCursor?.close()

        // The returned list is ignored because folderList is sorted in place; the default 4 falls
        // to the lastModified case.
        getSortedFolders(folderList, AppSharedPreference.fetchIntPreference("st", 4))

        return videoMap
    }

    /**
     * Takes the extension from the path text and returns true only when the MIME type found for it
     * contains "video"; an unknown extension gives false.
     */
    private fun checkVideoFiles(path: File): Boolean {
        val url = path.toString()
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            val type = mime.getMimeTypeFromExtension(extension.toLowerCase())
            return if (type != null) {
                type.contains("video")
            } else
                false
        }
        return false

    }

    /**
     * Divides by 1024 once per step and uses strict comparisons. For example, 5,242,880 bytes
     * gives 5120 KB, which becomes "5.00MB", and 1,048,576 bytes stays "1024.00KB". Number
     * formatting follows the default locale.
     */
    fun fileSize(size: Long): String {
        var value = size / 1024.0f
        var hrSize: String = String.format("%.2f", value) + "KB"
        if (value > 1024.0f) {
            value /= 1024.0f
            hrSize = String.format("%.2f", value) + "MB"
        }
        // This check sees the value already in MB, e.g. 3,000,000,000 bytes is 2861.02 MB and
        // becomes "2.79GB".
        if (value > 1024.0f) {
            hrSize = String.format("%.2f", value / 1024.0f) + "GB"
        }
        return hrSize
    }

    /**
     * Mode 1 orders by name with case ignored, mode 2 by lastModified, and mode 3 by size; any
     * other mode orders by lastModified.
     */
    fun getSortedFolders(source: ArrayList<VideoFolderPojo>, sorting: Int): ArrayList<VideoFolderPojo> {
        source.sortWith(Comparator { o1, o2 ->
            val res: Int = when (sorting) {
                1 -> AlphanumericComparator().compare(
                    o1.folderName.toLowerCase(),
                    o2.folderName.toLowerCase()
                )
                2 -> o1.lastModified.compareTo(o2.lastModified)
                3 -> o1.size.compareTo(o2.size)
                else -> o1.lastModified.compareTo(o2.lastModified)
            }
            // The order-type preference is read again on every comparison, and descending order
            // simply negates the ascending result.
            if (AppSharedPreference.fetchIntPreference("ot", SharedPreferenceConstants.KEY_SELECTED_ORDER_TYPE_DEFULT) == AppConstants.DECNDING_ORDER) res * -1 else res
        })
        return source
    }

    /**
     * Uses the same modes and direction rule as getSortedFolders, applied to single videos.
     */
    fun getSortedVideos(source: ArrayList<VideoPojo>, sorting: Int): ArrayList<VideoPojo> {
        source.sortWith(Comparator { o1, o2 ->
            val res: Int = when (sorting) {
                1 -> AlphanumericComparator().compare(o1.displayName.toLowerCase(), o2.displayName.toLowerCase())
                2 -> o1.dateTaken.compareTo(o2.dateTaken)
                // fileSize is formatted text ("14.00KB"), so the files' lengths are compared.
                3 -> File(o1.path).length().compareTo(File(o2.path).length())
                else -> o1.dateTaken.compareTo(o2.dateTaken)
            }
            if (AppSharedPreference.fetchIntPreference("ot", SharedPreferenceConstants.KEY_SELECTED_ORDER_TYPE_DEFULT) == AppConstants.DECNDING_ORDER) res * -1 else res
        })
        return source
    }

    // video folders and files data in DB
    fun getAllFolders(): ArrayList<Folders> {
        // Every row that is read is both upserted into the database and returned.
        val folderArrayList = ArrayList<Folders>()
        val projection = arrayOf(MediaStore.Video.VideoColumns.DATA)
        // The text is the extension LIKE group, then a null check on BUCKET_ID, and then a GROUP
        // BY on BUCKET_ID added to the selection text.
        val selection = (getSelectionQuery(0)
                + " " + MediaStore.Video.Media.BUCKET_ID + " IS NOT NULL) GROUP BY ("
                + MediaStore.Video.Media.BUCKET_ID)
        // There is one argument for each extension, which matches the one placeholder per
        // extension in the selection.
        val selectionArgs = getSelectionArgsQuery(0).toTypedArray()
        // Uses the application context held by ApplicationBootstrap, so no caller context is
        // needed.
        val context = ApplicationBootstrap.context.applicationContext
        val cursor: Cursor? = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )
        // use closes the cursor even if an upsert throws; a null cursor gives an empty list.
        cursor?.use {
            if (it.moveToFirst()) {
                do {
                    val path = it.getStringValue(MediaStore.Video.Media.DATA)
                    // The folder is the directory that contains the video returned for the bucket.
                    val parent = File(path).parent
                    val folder = File(parent)
                    AppLogger.deBug("Test==parent video", folder.path)
                    val filesSizeArray = folder.getDirectorySize(videoExtensions)
                    // The folder's lastModified is stored in two fields, and the row is tagged
                    // TYPE_VIDEOS.
                    val folders = Folders(
                        null,
                        folder.path,
                        path,
                        folder.name,
                        filesSizeArray[1].toInt(),
                        folder.lastModified(),
                        folder.lastModified(),
                        folder.getSize(),
                        0,
                        AppConstants.TYPE_VIDEOS
                    )
                    ApplicationBootstrap.galleryDB.foldersDao().insertOrUpdate(folders)
                    folderArrayList.add(folders)
                } while (it.moveToNext())
            }
        }
        return folderArrayList
    }

    // video folders and files data in DB; folders no longer found are removed
    fun refreshFolders() {
        val folderArrayList = ArrayList<String>()
        val projection = arrayOf(MediaStore.Video.VideoColumns.DATA)
        // Names are read before the upserts below.
        val dataBaseList = ApplicationBootstrap.galleryDB.foldersDao().getAllFolderNames(AppConstants.TYPE_VIDEOS)
        val selection = (getSelectionQuery(0)
                + " " + MediaStore.Video.Media.BUCKET_ID + " IS NOT NULL) GROUP BY ("
                + MediaStore.Video.Media.BUCKET_ID)
        val selectionArgs = getSelectionArgsQuery(0).toTypedArray()
        val context = ApplicationBootstrap.context.applicationContext
        val cursor: Cursor? = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )
        cursor?.use {
            if (it.moveToFirst()) {
                do {
                    val path = it.getStringValue(MediaStore.Video.Media.DATA)
                    val parent = File(path).parent
                    val folder = File(parent)
                    AppLogger.deBug("Test==parent video", folder.path)
                    // Names are collected so that stored folders missing from this scan can be
                    // found afterwards.
                    folderArrayList.add(folder.name)
                    val filesSizeArray = folder.getDirectorySize(videoExtensions)
                    val folders = Folders(
                        null,
                        folder.path,
                        path,
                        folder.name,
                        filesSizeArray[1].toInt(),
                        folder.lastModified(),
                        folder.lastModified(),
                        folder.getSize(),
                        0,
                        AppConstants.TYPE_VIDEOS
                    )
                    ApplicationBootstrap.galleryDB.foldersDao().insertOrUpdate(folders)
                } while (it.moveToNext())
            }
        }
        // Matching is by folder name, not path, so a stored name is kept whenever any scanned
        // folder has the same name.
        for (folderName in dataBaseList) {
            if (!folderArrayList.contains(folderName)) {
                ApplicationBootstrap.galleryDB.foldersDao().deleteFolder(folderName)
            }
        }
    }

    /**
     * With two extensions, the text builds up to "(_data LIKE ? OR _data LIKE ? OR ", is trimmed
     * and loses its last "OR", and ends as "(_data LIKE ? OR _data LIKE ? ) AND ".
     */
    private fun getSelectionQuery(filterMedia: Int): String {
        val builder = StringBuilder()
        builder.append("(")
        for (extension in videoExtensions) {
            builder.append(MediaStore.Video.Media.DATA + " LIKE ? OR ")
        }
        var query = builder.toString().trim()
        query = query.removeSuffix("OR")
        query += ") AND "
        return query
    }

    /**
     * Each extension e becomes "%e", so LIKE matches paths that end with it.
     */
    private fun getSelectionArgsQuery(filterMedia: Int): ArrayList<String> {
        val selection = arrayListOf<String>()

        val args = videoExtensions
        for (a in args.indices) {
            selection.add("%" + args[a])
        }
        return selection
    }
}
