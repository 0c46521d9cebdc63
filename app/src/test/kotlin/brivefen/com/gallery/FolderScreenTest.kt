/*
 * Robolectric tests of the folder screen, driven the way a user would drive it. Each test resets
 * the app's shared state and builds a temporary storage root holding a Camera folder with three
 * images. Most tests then open it through `openFolder`: it launches the gallery, taps the first
 * folder row, starts the `FolderDetailsActivity` that the tap requested, and waits for the three
 * rows. The tests cover newest-first order, the stored thumbnail, selection with share, leaving
 * via Up or Back, an empty folder, and sorting by name.
 */
package brivefen.com.gallery

import android.content.Intent
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import brivefen.com.gallery.Host.onWorker
import brivefen.com.gallery.folderdetails.FolderDetailsActivity
import com.ixvenix.ApplicationBootstrap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FolderScreenTest {
    @get:Rule
    val storage = TemporaryFolder()
    private lateinit var camera: File

    @Before
    fun setUp() {
        // Without this, one test's database, loader lists or media-store content would leak into
        // the next test.
        Host.reset()
        camera = storage.newFolder("Camera")
        // The modification times are chosen so newest-first order (img1 at 3,000,000, then img10,
        // then img2) differs from name order (img1, img2, img10).
        Host.mediaFile(camera, "img10.jpg", 2_000_000L)
        Host.mediaFile(camera, "img2.jpg", 1_000_000L)
        Host.mediaFile(camera, "img1.jpg", 3_000_000L)
    }

    private fun openFolder(): FolderDetailsActivity {
        val main = Host.startGallery(storage.root)
        // The storage root holds only Camera before any test adds folders, so row 0 is that
        // folder.
        main.findViewById<RecyclerView>(R.id.rcvFolder).getChildAt(0).performClick()
        val folder = Host.follow(main, FolderDetailsActivity::class.java)
        // The images load on worker threads, so the list is polled until all three rows are
        // attached.
        Host.waitFor("the folder's images") { folder.findViewById<RecyclerView>(R.id.rcvFolder).childCount == 3 }
        return folder
    }

    private fun names(folder: FolderDetailsActivity) = folder.data.map { it.name }

    private fun item(folder: FolderDetailsActivity, position: Int) =
        folder.findViewById<RecyclerView>(R.id.rcvFolder).getChildAt(position)

    @Test
    fun aFolderListsItsImagesNewestFirstAndUpdatesItsThumbnail() {
        val folder = openFolder()
        assertEquals("Camera", folder.supportActionBar!!.title)
        // This is descending modification time: 3,000,000 > 2,000,000 > 1,000,000.
        assertEquals(listOf("img1.jpg", "img10.jpg", "img2.jpg"), names(folder))
        // Room refuses queries on the main thread, so the folder row is read on a separate thread.
        // Its thumbnail must be the newest file.
        val stored = onWorker { ApplicationBootstrap.galleryDB.foldersDao().checkFolderExists(camera.path) }
        assertEquals(File(camera, "img1.jpg").path, stored.tmbPath)
        assertEquals(3, stored.count)
    }

    @Test
    fun longPressSelectsAndShareSendsTheSelectedFiles() {
        val folder = openFolder()
        val menu = folder.findViewById<Toolbar>(R.id.my_toolbar).menu
        // A long press starts selection mode. The title then counts the selected items, and the
        // menu swaps sort for share.
        Host.longPress(item(folder, 0))
        assertEquals("1 selected", folder.supportActionBar!!.title)
        assertTrue(menu.findItem(R.id.menuShare).isVisible)
        assertFalse(menu.findItem(R.id.menuSort).isVisible)
        // While selecting, a plain tap adds an item rather than opening it.
        Host.tap(item(folder, 2))
        assertEquals("2 selected", folder.supportActionBar!!.title)

        shadowOf(folder).clickMenuItem(R.id.menuShare)
        // The share intent sits inside a chooser and carries both URIs. Sharing also ends the
        // selection, so the title returns to the folder name.
        val share = Host.chosen(folder)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        @Suppress("DEPRECATION")
        assertEquals(2, share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
        assertEquals("Camera", folder.supportActionBar!!.title)
    }

    @Test
    fun upAndBackClearTheSelectionBeforeLeaving() {
        val folder = openFolder()
        Host.longPress(item(folder, 1))
        // With a selection active, Up and the first Back only clear it. Only a Back with nothing
        // selected finishes the activity.
        shadowOf(folder).clickMenuItem(android.R.id.home)
        assertEquals(0, folder.tracker.selection.size())
        assertFalse(folder.isFinishing)
        Host.longPress(item(folder, 1))
        folder.onBackPressed()
        assertEquals(0, folder.tracker.selection.size())
        assertFalse(folder.isFinishing)
        folder.onBackPressed()
        assertTrue(folder.isFinishing)
    }

    @Test
    fun aFolderWithoutStoredMediaOpensEmptyAndBackBeforeTheLoadLeaves() {
        // The "fn" and "fp" extras give the folder's name and path directly; no media rows exist
        // for this folder.
        val intent = Intent(RuntimeEnvironment.getApplication(), FolderDetailsActivity::class.java)
            .putExtra("fn", "Old").putExtra("fp", storage.newFolder("Old").path)
        // `create()` alone stops before start and resume, so Back is pressed before any load has
        // finished.
        val early = Robolectric.buildActivity(FolderDetailsActivity::class.java, intent).create().get()
        early.onBackPressed()
        assertTrue(early.isFinishing)
        val folder = Robolectric.buildActivity(FolderDetailsActivity::class.java, intent).setup().get()
        Host.waitFor("the empty list") { folder.findViewById<RecyclerView>(R.id.rcvFolder).adapter?.itemCount == 0 }
    }

    @Test
    fun theSortDialogSortsTheFolderByName() {
        val folder = openFolder()
        shadowOf(folder).clickMenuItem(R.id.menuSort)
        // Lets the dialog fragment's transaction run so that it can be found by its "sort" tag.
        Host.idleFor(100)
        val dialog = (folder.supportFragmentManager.findFragmentByTag("sort") as DialogFragment).requireView()
        dialog.findViewById<RadioGroup>(R.id.rgType).check(R.id.rbName)
        dialog.findViewById<RadioGroup>(R.id.rgOrder).check(R.id.rbAscending)
        dialog.findViewById<Button>(R.id.btnOk).performClick()
        // A plain string sort would put img10 before img2, because '.' sorts before '0'. This
        // order therefore requires a number-aware name comparison.
        assertEquals(listOf("img1.jpg", "img2.jpg", "img10.jpg"), names(folder))
    }
}
