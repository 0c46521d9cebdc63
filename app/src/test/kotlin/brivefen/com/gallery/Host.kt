package brivefen.com.gallery

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import brivefen.com.gallery.database.GalleryDatabase
import brivefen.com.gallery.loaders.FileLoader
import brivefen.com.gallery.videos.VideoLoader
import mediastore.MediaStoreProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The device's part for the tests: the media-store stand-in, the user's answer to the permission
 * request, and waiting for the app's worker threads.
 */
object Host {

    /** Forgets what an earlier test left in the app's process-wide objects. */
    fun reset() {
        GalleryDatabase::class.java.getDeclaredField("db").apply { isAccessible = true }.set(null, null)
        FileLoader.list.clear()
        FileLoader.dataList.clear()
        VideoLoader.folderList.clear()
        VideoLoader.videoMap.clear()
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    fun mediaFile(folder: File, name: String, modified: Long = System.currentTimeMillis()): File {
        folder.mkdirs()
        val file = File(folder, name)
        file.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.setLastModified(modified)
        return file
    }

    fun scan(folder: File) = MediaStoreProvider.scan(RuntimeEnvironment.getApplication().contentResolver, folder)

    /** Starts the launcher activity of the manifest, as the launcher does. */
    fun launch(): ActivityController<out Activity> {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The user's tap on Allow (or Deny) in the storage permission request. */
    fun answerPermission(activity: Activity, allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (allow) shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    /** Runs the main looper while the app's worker threads run, until condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Room refuses the main thread, as on a device. */
    fun <T> onWorker(block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }
        thread.start()
        thread.join()
        return result!!.getOrThrow()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
