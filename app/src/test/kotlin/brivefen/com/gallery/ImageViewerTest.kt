/*
 * Robolectric tests of the image viewer's pager and menu. Three pictures of equal height but
 * widths 4, 6 and 8 are given descending modification times, so their pages run one, two, three.
 * `shown` identifies the page's picture from its aspect ratio rather than its name. Most tests
 * open the viewer from the folder screen at a chosen position and then drive the menu or touch.
 * Results are checked on the files, the pager adapter, the dialogs, the started intents and the
 * database rows, which are read on a worker thread.
 */
package brivefen.com.gallery

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import brivefen.com.gallery.Host.onWorker
import brivefen.com.gallery.folderdetails.FolderDetailsActivity
import brivefen.com.gallery.imagedisplay.ImageDisplayActivity
import brivefen.com.gallery.imagedisplay.ImgPagerAdapter
import brivefen.com.gallery.utils.ZoomImageView
import com.ixvenix.ApplicationBootstrap
import mediastore.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    @get:Rule
    val storage = TemporaryFolder()
    private lateinit var camera: File
    /** The pictures are 3 high; their widths tell apart which one a page shows. */
    private val widths = mapOf("one.jpg" to 4, "two.jpg" to 6, "three.jpg" to 8)

    @Before
    fun setUp() {
        Host.reset()
        camera = storage.newFolder("Camera")
        // The times 3,000,000 > 2,000,000 > 1,000,000 put one.jpg at page 0 and three.jpg at page
        // 2.
        Host.mediaFile(camera, "one.jpg", 3_000_000L, widths.getValue("one.jpg"))
        Host.mediaFile(camera, "two.jpg", 2_000_000L, widths.getValue("two.jpg"))
        Host.mediaFile(camera, "three.jpg", 1_000_000L, widths.getValue("three.jpg"))
    }

    private fun pager(viewer: ImageDisplayActivity) = viewer.findViewById<ViewPager>(R.id.viewPager)

    private fun adapter(viewer: ImageDisplayActivity) = pager(viewer).adapter as ImgPagerAdapter

    private fun waitForPages(viewer: ImageDisplayActivity) = Host.waitFor("the pages") { pager(viewer).adapter != null }

    /** Photos tab, the folder, then the image at position. */
    private fun openImage(position: Int): ImageDisplayActivity {
        val main = Host.startGallery(storage.root)
        main.findViewById<RecyclerView>(R.id.rcvFolder).getChildAt(0).performClick()
        val folder = Host.follow(main, FolderDetailsActivity::class.java)
        // Folder rows load asynchronously; all three must be attached before one can be tapped by
        // position.
        Host.waitFor("the folder") { folder.findViewById<RecyclerView>(R.id.rcvFolder).childCount == 3 }
        folder.findViewById<RecyclerView>(R.id.rcvFolder).getChildAt(position).performClick()
        val viewer = Host.follow(folder, ImageDisplayActivity::class.java)
        waitForPages(viewer)
        return viewer
    }

    private fun current(viewer: ImageDisplayActivity) =
        File(camera, listOf("one.jpg", "two.jpg", "three.jpg")[pager(viewer).currentItem])

    /**
     * The adapter keys its image views by page position, so this is the view of the visible page.
     */
    private fun currentImage(viewer: ImageDisplayActivity) = adapter(viewer).imageMap.getValue(pager(viewer).currentItem)

    private fun shown(viewer: ImageDisplayActivity): String {
        Host.waitFor("the picture") { currentImage(viewer).drawable != null }
        val drawable = currentImage(viewer).drawable
        // The ratio is normalised to height 3 so that scaling on decode does not matter. For
        // example, two.jpg decoded at 12×6 gives 12×3/6 = 6, and the nearest width, 6, names
        // two.jpg.
        val ratio = drawable.intrinsicWidth * 3f / drawable.intrinsicHeight
        return widths.entries.minByOrNull { Math.abs(it.value - ratio) }!!.key
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun rows() = onWorker { ApplicationBootstrap.galleryDB.folderDetailsDao().getAllMedia() }

    @Test
    fun opensAtTheTappedImageAndATapTogglesFullScreen() {
        // Position 1 is two.jpg. The second page change uses no animation, so `currentItem`
        // changes at once.
        val viewer = openImage(1)
        assertEquals(1, pager(viewer).currentItem)
        assertEquals("Camera", viewer.supportActionBar!!.title)
        pager(viewer).setCurrentItem(2, false)
        assertEquals(3, adapter(viewer).count)
        // Each tap on the picture flips full-screen mode, so two taps return to the start.
        currentImage(viewer).performClick()
        assertTrue(viewer.isFullscreen)
        currentImage(viewer).performClick()
        assertFalse(viewer.isFullscreen)
    }

    @Test
    fun deleteRemovesTheShownFileAndItsRowAndShowsTheNext() {
        val viewer = openImage(0)
        assertEquals("one.jpg", shown(viewer))
        shadowOf(viewer).clickMenuItem(R.id.menuDelete)
        // Deletion happens only after the confirm dialog's positive button is pressed. The 500 ms
        // idle lets the follow-up work on the main looper run.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleFor(500)
        assertFalse(File(camera, "one.jpg").exists())
        assertTrue(File(camera, "two.jpg").exists())
        assertEquals(2, adapter(viewer).count)
        // With one.jpg removed, its neighbour moves into page 0. Moving to page 1 afterwards
        // reaches three.jpg.
        assertEquals("two.jpg", shown(viewer))
        shadowOf(viewer).clickMenuItem(R.id.menuInfo)
        assertTrue(Host.texts(dialog().window!!.decorView).contains("two.jpg"))
        pager(viewer).setCurrentItem(1, false)
        assertEquals("three.jpg", shown(viewer))
        // The database row is removed asynchronously, so the rows are polled rather than read
        // once.
        Host.waitFor("the row to go") { rows().map { it.name } == listOf("two.jpg", "three.jpg") }
    }

    @Test
    fun infoShowsNamePathSizeAndDate() {
        val viewer = openImage(2)
        shadowOf(viewer).clickMenuItem(R.id.menuInfo)
        val texts = Host.texts(dialog().window!!.decorView)
        val file = File(camera, "three.jpg")
        // The size appears as the byte length followed by " B", and the date is formatted by the
        // app's own helper.
        assertTrue(texts.containsAll(listOf("three.jpg", file.path, "${file.length()} B")))
        assertTrue(texts.contains(brivefen.com.gallery.utils.AppConstants.getMyPrettyDate(file.lastModified())))
    }

    @Test
    fun rotateThenSaveWritesTheTurnedPictureBesideIt() {
        val viewer = openImage(0)
        Host.waitFor("the picture") { currentImage(viewer).drawable != null }
        val menu = viewer.findViewById<Toolbar>(R.id.my_toolbar).menu
        // The bitmap is kept from before rotating. Its 4×3 size lets the saved file be checked for
        // swapped dimensions.
        val shown = (currentImage(viewer).drawable as BitmapDrawable).bitmap
        shadowOf(viewer).clickMenuItem(R.id.menuRotate)
        Host.idleFor(500)
        // Rotating turns the view by 90 degrees and swaps share for save in the menu until the
        // picture is saved.
        assertEquals(90f, currentImage(viewer).rotation)
        assertTrue(menu.findItem(R.id.menuSave).isVisible)
        assertFalse(menu.findItem(R.id.menuShare).isVisible)

        shadowOf(viewer).clickMenuItem(R.id.menuSave)
        Host.find(dialog().window!!.decorView, EditText::class.java).single().setText("turned.png")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        // The width and height must differ, or the swap check below would pass even without a
        // rotation.
        assertNotEquals(shown.width, shown.height)
        val saved = BitmapFactory.decodeFile(File(camera, "turned.png").path)
        assertEquals(shown.height, saved.width)
        assertEquals(shown.width, saved.height)
        // The saved copy joins the pager as a fourth page beside the three originals.
        assertEquals(4, adapter(viewer).count)
        Host.waitFor("the saved row") { rows().any { it.name == "turned.png" && it.parentPath == camera.path } }

        // Saving into a folder that is gone meanwhile writes nothing, and the viewer stays.
        Host.waitFor("the picture") { currentImage(viewer).drawable != null }
        shadowOf(viewer).clickMenuItem(R.id.menuRotate)
        // The folder is deleted between rotating and saving, so the save target no longer exists.
        // The page count staying at 4 and the viewer staying open show that the failure is
        // absorbed.
        camera.deleteRecursively()
        shadowOf(viewer).clickMenuItem(R.id.menuSave)
        Host.find(dialog().window!!.decorView, EditText::class.java).single().setText("again.png")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        assertEquals(4, adapter(viewer).count)
        assertFalse(viewer.isFinishing)
    }

    @Test
    fun editSetAsAndShareHandTheFileToOtherApps() {
        val viewer = openImage(1)
        for ((item, action) in listOf(R.id.menuEdit to Intent.ACTION_EDIT, R.id.menuSetAs to Intent.ACTION_ATTACH_DATA)) {
            shadowOf(viewer).clickMenuItem(item)
            val intent = Host.chosen(viewer)
            assertEquals(action, intent.action)
            // Both actions reach other apps through a content URI. It is built from the provider
            // authority, "root" and the file's absolute path, and carries a read grant.
            assertEquals("content://brivefen.com.gallery.provider/root${File(camera, "two.jpg").path}", intent.data.toString())
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        shadowOf(viewer).clickMenuItem(R.id.menuShare)
        val share = Host.chosen(viewer)
        assertEquals(Intent.ACTION_SEND, share.action)
        @Suppress("DEPRECATION")
        assertEquals("content", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    @Test
    fun theSlideshowAdvancesAtTheChosenIntervalWrapsAndStopsOnATap() {
        val viewer = openImage(1)
        shadowOf(viewer).clickMenuItem(R.id.menuSideShow)
        // This picks the second entry of the interval list dialog.
        dialog().listView.performItemClick(null, 1, 1)
        // At 1900 ms the page has not moved, and by 2100 ms it has, so the chosen step falls
        // between them. After the last page (2), the next step wraps to page 0.
        Host.idleFor(1900)
        assertEquals(1, pager(viewer).currentItem)
        Host.idleFor(200)
        assertEquals(2, pager(viewer).currentItem)
        Host.idleFor(2000)
        assertEquals(0, pager(viewer).currentItem)
        // A tap on the picture stops the slideshow, so 4000 ms later the page is unchanged.
        currentImage(viewer).performClick()
        Host.idleFor(4000)
        assertEquals(0, pager(viewer).currentItem)
    }

    @Test
    fun anotherAppsViewOfAnImageOpensItWithItsFolderOrAlone() {
        // Starting the gallery scans storage first, so the viewer can match the URI against its
        // stored folder.
        Host.startGallery(storage.root)
        // A content URI that the media store knows opens the viewer with the file's whole folder,
        // positioned on that file.
        val uri = MediaStoreProvider.add(ApplicationBootstrap.context.contentResolver, File(camera, "two.jpg"))
        val known = Robolectric.buildActivity(ImageDisplayActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg")).setup().get()
        waitForPages(known)
        assertEquals("Camera", known.supportActionBar!!.title)
        assertEquals(3, adapter(known).count)
        assertEquals("two.jpg", listOf("one.jpg", "two.jpg", "three.jpg").first { adapter(known).images[pager(known).currentItem].name == it })

        // sent.png was created after the scan and is opened by a file URI. The viewer shows it as
        // a single page, titled with its parent folder's name.
        val other = Host.mediaFile(storage.newFolder("Downloads"), "sent.png")
        val alone = Robolectric.buildActivity(ImageDisplayActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(other), "image/png")).setup().get()
        waitForPages(alone)
        assertEquals("Downloads", alone.supportActionBar!!.title)
        assertEquals(listOf(other.path), adapter(alone).images.map { it.path })
    }

    @Test
    fun aPinchZoomsThePictureAndATapStillTogglesFullScreen() {
        val viewer = openImage(0)
        val view = currentImage(viewer) as ZoomImageView
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, vararg xs: Float) {
            val properties = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 200f } }
            // This full form of `obtain` lets every pointer's id and coordinates be set, which a
            // two-finger gesture needs.
            view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        send(MotionEvent.ACTION_DOWN, 50f)
        // Pointer index 1 is shifted into the action bits, so the second finger goes down at x =
        // 250 while the first stays at 50.
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, 250f)
        // Each step moves the fingers 20 px further apart: the span grows from 200 at the start to
        // 400 after ten steps, doubling the distance.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, 50f - step * 10, 250f + step * 10)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), -50f, 350f)
        send(MotionEvent.ACTION_UP, -50f)
        Host.idleFor(100)
        assertTrue(view.scaleX > 1.5f)
        assertFalse(viewer.isFullscreen)
        // The scale is over 1.5 without full-screen mode being toggled. A later single tap must
        // still toggle it.
        Host.tap(view)
        assertTrue(viewer.isFullscreen)
    }
}
