package brivefen.com.gallery

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import brivefen.com.gallery.Host.onWorker
import brivefen.com.gallery.Host.waitFor
import com.ixvenix.ApplicationBootstrap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val storage = TemporaryFolder()

    private lateinit var camera: File
    private lateinit var movies: File

    @Before
    fun setUp() {
        Host.reset()
        camera = storage.newFolder("DCIM", "Camera")
        movies = storage.newFolder("Movies")
        Host.mediaFile(camera, "a.jpg")
        Host.mediaFile(camera, "b.png")
        Host.mediaFile(movies, "clip.mp4")
        Host.scan(storage.root)
    }

    private fun tiles(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.rcvFolder) ?: return emptyList()
        return (0 until list.childCount).flatMap { Host.texts(list.getChildAt(it)) }
    }

    private fun mediaRows() = onWorker { ApplicationBootstrap.galleryDB.folderDetailsDao().getAllMedia() }

    private fun firstLaunch(): MainActivity {
        val activity = Host.launch().get() as MainActivity
        Host.answerPermission(activity, allow = true)
        return activity
    }

    @Test
    fun firstLaunchStoresAndShowsTheFoldersAndEveryMediaRow() {
        val activity = firstLaunch()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitFor("the photo folders") { tiles(activity) == listOf("Camera(2)") }
        waitFor("every media row") { mediaRows().size == 3 }
        assertEquals(activity.getString(R.string.photos), activity.supportActionBar!!.title)
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        val folders = onWorker { ApplicationBootstrap.galleryDB.foldersDao() }
        assertEquals(listOf("Camera"), onWorker { folders.getAllFolderNames(1) })
        assertEquals(listOf("Movies"), onWorker { folders.getAllFolderNames(2) })
        assertEquals(setOf(1, 2), mediaRows().map { it.type }.toSet())
    }

    @Test
    fun relaunchReadsTheDatabaseAndDropsAFolderWhoseFilesAreGone() {
        val pictures = storage.newFolder("Pictures")
        Host.mediaFile(pictures, "p.jpg")
        Host.scan(pictures)
        val first = firstLaunch()
        waitFor("the first scan") { mediaRows().size == 4 && tiles(first).size == 2 }
        File(pictures, "p.jpg").delete()

        val again = Host.launch().get() as MainActivity
        waitFor("the refreshed folders") { tiles(again) == listOf("Camera(2)") }
        assertEquals(listOf("Camera"), onWorker { ApplicationBootstrap.galleryDB.foldersDao().getAllFolderNames(1) })
        waitFor("the dropped row") { mediaRows().none { it.path.endsWith("p.jpg") } }
    }

    @Test
    fun aPictureAddedWhileTheAppRunsGetsItsRow() {
        val activity = firstLaunch()
        waitFor("the first scan") { mediaRows().size == 3 }
        val added = Host.mediaFile(camera, "new.jpg")
        Host.scan(added)
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the new row") { mediaRows().any { it.path == added.path } }
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun aRefusedPermissionLoadsNothing() {
        val activity = Host.launch().get() as MainActivity
        Host.answerPermission(activity, allow = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(0, mediaRows().size)
        assertTrue(tiles(activity).isEmpty())
    }
}
