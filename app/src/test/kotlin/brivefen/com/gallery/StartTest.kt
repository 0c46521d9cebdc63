/*
 * Robolectric tests of the gallery's first and later launches. setUp puts two images under
 * DCIM/Camera and one mp4 under Movies, then scans the root through Host. Each test launches
 * MainActivity and answers the permission request, then compares the folder tiles with the rows
 * kept in ApplicationBootstrap.galleryDB. DAO calls go through onWorker, and every check that
 * waits on loading is polled with waitFor.
 */
package brivefen.com.gallery

import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import brivefen.com.gallery.Host.onWorker
import brivefen.com.gallery.Host.waitFor
import brivefen.com.gallery.loaders.FileLoader
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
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
        // The list may be absent, as when the permission is refused, so a missing view counts as
        // no tiles.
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
        // A dialog shows during the first load and must be gone once the folders are in.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Movies holds only a video, so the photos tab lists only Camera with its two images.
        waitFor("the photo folders") { tiles(activity) == listOf("Camera(2)") }
        waitFor("every media row") { mediaRows().size == 3 }
        assertEquals(activity.getString(R.string.photos), activity.supportActionBar!!.title)
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        val folders = onWorker { ApplicationBootstrap.galleryDB.foldersDao() }
        assertEquals(listOf("Camera"), onWorker { folders.getAllFolderNames(1) })
        // The tests expect images under type 1 and videos under type 2, both for folder names and
        // for media rows.
        assertEquals(listOf("Movies"), onWorker { folders.getAllFolderNames(2) })
        assertEquals(setOf(1, 2), mediaRows().map { it.type }.toSet())
    }

    @Test
    fun relaunchReadsTheDatabaseAndFollowsTheFilesAddedAndRemovedMeanwhile() {
        val pictures = storage.newFolder("Pictures")
        Host.mediaFile(pictures, "p.jpg")
        Host.scan(pictures)
        val mixed = File(camera, "v.mp4")
        mixed.writeBytes(ByteArray(100))
        Host.scan(mixed)
        val app = Host.launch()
        val first = app.get() as MainActivity
        Host.answerPermission(first, allow = true)
        // The five rows are a.jpg, b.png, clip.mp4, p.jpg and v.mp4. The two tiles are Camera and
        // Pictures, since v.mp4 is a video.
        waitFor("the first scan") { mediaRows().size == 5 && tiles(first).size == 2 }
        app.pause().stop().destroy() // the app is closed while the files change
        File(pictures, "p.jpg").delete()
        val removed = File(camera, "b.png")
        removed.delete()
        // Only b.png's entry is removed from the media store, while p.jpg's stays. The relaunch
        // must therefore also drop a file that is gone from disk alone.
        first.contentResolver.delete(MediaStore.Files.getContentUri("external"), "_data = ?", arrayOf(removed.path))
        Host.scan(Host.mediaFile(camera, "c.jpg"))
        Host.scan(Host.mediaFile(camera, "d.jpg"))

        val again = Host.launch().get() as MainActivity
        // Camera(3) counts a.jpg, c.jpg and d.jpg, because v.mp4 is a video. Pictures is gone
        // along with its only file.
        waitFor("the refreshed folders") { tiles(again) == listOf("Camera(3)") }
        val folders = onWorker { ApplicationBootstrap.galleryDB.foldersDao().getFolders(1) }
        assertEquals(listOf("Camera"), folders.map { it.folderName })
        // The folder's thumbnail file must still exist after b.png was deleted.
        assertTrue(File(folders[0].tmbPath).exists())
        waitFor("the dropped row") { mediaRows().none { it.path.endsWith("p.jpg") } }
        assertEquals(listOf("a.jpg", "c.jpg", "clip.mp4", "d.jpg", "v.mp4"), FileLoader.dataList.map { it.name }.sorted())
        assertEquals(FileLoader.dataList.sortedByDescending { it.modified }, FileLoader.dataList)
        again.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nvCollections
        Host.idleFor(100)
        // The collections list holds one item more than the five media files.
        assertEquals(1 + 5, again.findViewById<RecyclerView>(R.id.rcvFolderNew).adapter!!.itemCount)
    }

    @Test
    fun mediaAddedWhileTheAppRunsGetsItsRowWithItsType() {
        val activity = firstLaunch()
        waitFor("the first scan") { mediaRows().size == 3 }
        val added = Host.mediaFile(camera, "new.jpg")
        Host.scan(added)
        val video = File(movies, "new.mp4")
        video.writeBytes(ByteArray(100))
        // The duration is given in milliseconds, and the 5000 set here is expected back as 5 in
        // videoDuration.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        Host.scan(video)
        // Idling the main looper runs the work queued on it before the rows are polled.
        shadowOf(Looper.getMainLooper()).idle()
        // Five rows are the three from setUp plus the two just added.
        waitFor("the new rows") { mediaRows().size == 5 }
        assertEquals(1, mediaRows().single { it.path == added.path }.type)
        val videoRow = mediaRows().single { it.path == video.path }
        assertEquals(2, videoRow.type)
        assertEquals(5, videoRow.videoDuration)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun aRefusedPermissionLoadsNothing() {
        val activity = Host.launch().get() as MainActivity
        Host.answerPermission(activity, allow = false)
        shadowOf(Looper.getMainLooper()).idle()
        // No dialog is expected at all, not even the one a granted first load shows.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(0, mediaRows().size)
        assertTrue(tiles(activity).isEmpty())
    }
}
