/*
 * Sets up shared state when the application starts: onCreate fills the companion's context and
 * galleryDB, and addPathToDB later uses galleryDB from a background thread to insert one
 * FolderDetails row for a file that exists.
 */
package com.ixvenix

import android.app.Application
import android.content.Context
import com.brivefen.commons.extentions.getFilenameFromPath
import com.brivefen.commons.extentions.getParentPath
import com.brivefen.commons.extentions.isGif
import com.brivefen.commons.extentions.isVideoFast
import java.io.File
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.database.GalleryDatabase
import brivefen.com.gallery.utils.AppConstants

class ApplicationBootstrap : Application() {
    companion object {
        /**
         * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException;
         * addPathToDB depends on onCreate having run first.
         */
        lateinit var galleryDB : GalleryDatabase
        lateinit var context: Context
    }
    override fun onCreate() {

        super.onCreate()
        context = applicationContext
        galleryDB = GalleryDatabase.getInstance(applicationContext)
    }

    fun Context.addPathToDB(path: String) {
        // The existence check, size read and insert all run on a new thread, so the caller returns
        // before the row is written.
        Thread {
            if (!File(path).exists()) {
                return@Thread
            }
            val isVideo = path.isVideoFast()
            if (!isVideo) {
                path.isGif()
            }
            // Both modified and taken get the time of insertion rather than the file's own
            // timestamps, and videoDuration is zero.
            val folderDetails =
                FolderDetails(
                    id = null,
                    name = path.getFilenameFromPath(),
                    path = path,
                    parentPath = path.getParentPath(),
                    modified = System.currentTimeMillis(),
                    taken = System.currentTimeMillis(),
                    size = File(path).length(),
                    type = AppConstants.TYPE_IMAGES,
                    videoDuration = 0
                )

            // Insert failures are ignored
            try {
                galleryDB.folderDetailsDao().insert(
                    folderDetails

                )
            } catch (e: Exception) {
            }
        }.start()
    }
}
