package brivefen.com.gallery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the gallery as its user does, under Robolectric: the media store is filled from the folder
 * given as -Dmedia=..., the launcher activity starts, the storage permission is allowed, and what
 * the screen shows is printed and drawn to -Dscreenshot=... (target/start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val folder = File(System.getProperty("media") ?: error("name the folder of pictures and videos with -Dmedia=..."))
        Host.reset()
        Host.scan(folder)
        val activity = Host.launch().get() as MainActivity
        Host.answerPermission(activity, allow = true)
        Host.waitFor("the loading to finish") {
            ShadowDialog.getLatestDialog()?.isShowing == false && activity.findViewById<RecyclerView>(R.id.rcvFolder) != null
        }
        Host.waitFor("the thumbnails") {
            val tiles = activity.findViewById<RecyclerView>(R.id.rcvFolder)
            (0 until tiles.childCount).all { tiles.getChildAt(it).findViewById<ImageView>(R.id.imgFolder)?.drawable != null }
        }
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        println("Title: ${activity.supportActionBar!!.title}")
        println("Tab: ${navigation.menu.findItem(navigation.selectedItemId).title}")
        val list = activity.findViewById<RecyclerView>(R.id.rcvFolder)
        for (i in 0 until list.childCount) println("Folder: ${Host.texts(list.getChildAt(i)).joinToString(" ")}")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The first frame starts the thumbnails' crossfade; the screenshot is drawn once it has ended.
        Host.idleFor(1000)
        screen.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot") ?: "target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
