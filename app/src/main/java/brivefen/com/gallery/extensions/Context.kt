/*
 * Builds a media record for one file path and inserts it into the gallery database off the main
 * thread, and reads the app's version name with a fixed fallback.
 */
package brivefen.com.gallery.extensions

import android.content.Context
import com.ixvenix.ApplicationBootstrap
import com.brivefen.commons.extentions.getFilenameFromPath
import com.brivefen.commons.extentions.getParentPath
import com.brivefen.commons.extentions.getVideoDuration
import com.brivefen.commons.extentions.isGif
import com.brivefen.commons.extentions.isVideoFast
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.utils.AppConstants
import java.io.File

fun Context.addPathToDB(path: String) {
    // The check and the insert run on a new thread for each call, so callers get no result and
    // nothing waits for the insert.
    Thread(Runnable {
        if (!File(path).exists()) {
            return@Runnable
        }
        // Anything not detected as video is stored as an image, and only videos get a duration
        // read; images store 0.
        val type = if (path.isVideoFast()) AppConstants.TYPE_VIDEOS else AppConstants.TYPE_IMAGES

        val folderDetails =
            FolderDetails(
                null,
                path.getFilenameFromPath(),
                path,
                path.getParentPath(),
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                File(path).length(),
                type,
                if (type == AppConstants.TYPE_VIDEOS) path.getVideoDuration() else 0
            )
        try {
            ApplicationBootstrap.galleryDB.folderDetailsDao().insert(folderDetails)
        } catch (e: Exception) {
        }
    }).start()
}

fun Context.version() = try {
    packageManager.getPackageInfo(packageName, 0).versionName
} catch (e: Exception) {
    "1.0.0"
}
