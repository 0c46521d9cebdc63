package brivefen.com.gallery

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import brivefen.com.gallery.database.GalleryDatabase
import brivefen.com.gallery.loaders.FileLoader
import brivefen.com.gallery.videos.VideoLoader
import mediastore.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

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

    fun mediaFile(folder: File, name: String, modified: Long = System.currentTimeMillis(), width: Int = 4): File {
        folder.mkdirs()
        val file = File(folder, name)
        file.outputStream().use { Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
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
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(activity).nextStartedActivity // the system's permission screen
        if (allow) shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    /** Runs the main looper and its clock while the app's worker threads run, until condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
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
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Launches the gallery on the pictures and videos below root, with the permission allowed. */
    fun startGallery(root: File): MainActivity {
        scan(root)
        val activity = launch().get() as MainActivity
        answerPermission(activity, allow = true)
        waitFor("the first scan") { ShadowDialog.getLatestDialog()?.isShowing == false && FileLoader.dataList.isNotEmpty() }
        return activity
    }

    /** Starts the activity that activity asked for, as the system does. */
    fun <T : Activity> follow(activity: Activity, type: Class<T>): T {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The intent inside the chooser that activity started last. */
    fun chosen(activity: Activity): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** The finger's place on view, within the parent that receives the touch. */
    private class Finger(view: View) {
        val parent = view.parent as View
        val x: Float
        val y: Float
        val downTime = SystemClock.uptimeMillis()

        init {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            val parentLocation = IntArray(2)
            parent.getLocationInWindow(parentLocation)
            x = (location[0] - parentLocation[0] + view.width / 2).toFloat()
            y = (location[1] - parentLocation[1] + view.height / 2).toFloat()
        }

        fun send(action: Int) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            parent.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** A finger held on view, through its parent, as the screen delivers it. */
    fun longPress(view: View) {
        val finger = Finger(view)
        finger.send(MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        finger.send(MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tap(view: View) {
        val finger = Finger(view)
        finger.send(MotionEvent.ACTION_DOWN)
        finger.send(MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun <T> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }
}
