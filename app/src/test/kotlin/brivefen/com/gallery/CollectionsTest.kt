/*
 * Robolectric tests for the gallery's Collections tab and its date-based viewer. Each test starts
 * from a reset Host and a temporary storage folder holding two photos, one dated now and one 400
 * days old, plus a short video. collections() launches the gallery on that folder, waits until the
 * loader has dated all three files, then switches tabs. The tests drive the app through touches,
 * menu clicks and dialogs. They check titles, menu visibility, the intents handed to choosers,
 * stored preferences and database rows.
 */
package brivefen.com.gallery

import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import brivefen.com.gallery.Host.onWorker
import brivefen.com.gallery.datewisedetails.MultiPagerAdapter
import brivefen.com.gallery.datewisedetails.MultiViewPagerActivity
import brivefen.com.gallery.loaders.FileLoader
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.videoplaylist.VideoPlayActivity
import com.brivefen.commons.views.FastScroller
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixvenix.ApplicationBootstrap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CollectionsTest {
    /**
     * Each test gets a fresh temporary folder as its storage, so files deleted by one test are
     * back for the next.
     */
    @get:Rule
    val storage = TemporaryFolder()
    /**
     * One day in milliseconds, used to date the old photo 400 days back so it falls under a
     * different header from today's items.
     */
    private val day = 24 * 3600 * 1000L
    private val now = System.currentTimeMillis()
    private lateinit var clip: File

    @Before
    fun setUp() {
        Host.reset()
        val camera = storage.newFolder("Camera")
        Host.mediaFile(camera, "today.jpg", now)
        Host.mediaFile(camera, "old.jpg", now - 400 * day)
        clip = File(storage.newFolder("Movies"), "clip.mp4")
        clip.writeBytes(ByteArray(100))
        // The clip is dated one second before today.jpg, so it stays in today's group and follows
        // the photo there.
        clip.setLastModified(now - 1000)
        // Width and height are registered for the clip's path, so metadata lookups on it return a
        // 640 by 360 size.
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
    }

    private fun collections(): MainActivity {
        val main = Host.startGallery(storage.root)
        // Three entries mean both photos and the video have been loaded before the tab switch.
        Host.waitFor("the dated list") { FileLoader.dataList.size == 3 }
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nvCollections
        Host.idleFor(100)
        return main
    }

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.rcvFolderNew)

    /**
     * The !! fails the test at once if the position has not been laid out.
     */
    private fun row(main: MainActivity, position: Int) = list(main).findViewHolderForAdapterPosition(position)!!.itemView

    private fun menu(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar).menu

    @Test
    fun allMediaStandUnderDateHeadersWithVideosBadged() {
        val main = collections()
        assertEquals(main.getString(R.string.collections), main.supportActionBar!!.title)
        // View type 0 marks a header; headers at positions 0 and 3 put today's photo and the clip
        // at 1 and 2, and the old photo at 4.
        val headers = (0 until list(main).adapter!!.itemCount).filter { list(main).adapter!!.getItemViewType(it) == 0 }
        assertEquals(listOf(0, 3), headers)
        assertEquals("Today", (row(main, 0) as TextView).text)
        assertEquals(AppConstants.getMyPrettyDate(now - 400 * day), (row(main, 3) as TextView).text)
        val grid = list(main).layoutManager as GridLayoutManager
        // Headers span the full width, while media tiles take one column each.
        assertEquals(grid.spanCount, grid.spanSizeLookup.getSpanSize(0))
        assertEquals(1, grid.spanSizeLookup.getSpanSize(1))
        assertEquals(View.GONE, row(main, 1).findViewById<View>(R.id.imgVideo).visibility)
        assertEquals(View.VISIBLE, row(main, 2).findViewById<View>(R.id.imgVideo).visibility)

        val scroller = main.findViewById<FastScroller>(R.id.fast)
        val time = SystemClock.uptimeMillis()
        // A touch at the very bottom of the scroller maps to the last position, whose section text
        // is the old photo's date.
        scroller.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, scroller.height.toFloat(), 0))
        assertEquals(View.VISIBLE, scroller.bubble.visibility)
        assertEquals(AppConstants.getMyPrettyDate(now - 400 * day), scroller.bubble.text)
        scroller.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 5f, scroller.height.toFloat(), 0))
        assertEquals(View.GONE, scroller.bubble.visibility)
    }

    @Test
    fun columnsStayWithinOneToTenAndAreKept() {
        val main = collections()
        val grid = list(main).layoutManager as GridLayoutManager
        // The grid starts at four columns; eight increases would reach twelve but stop at ten, and
        // twelve decreases stop at one.
        assertEquals(4, grid.spanCount)
        repeat(8) { shadowOf(main).clickMenuItem(R.id.menuIncreaseCount) }
        assertEquals(10, grid.spanCount)
        repeat(12) { shadowOf(main).clickMenuItem(R.id.menuDecreaseCount) }
        assertEquals(1, grid.spanCount)
        // The final count is also stored under the "dw" preference.
        assertEquals(1, AppSharedPreference.fetchIntPreference("dw", 0))
    }

    @Test
    fun longPressSelectsShareSendsAndBackClearsThenCloses() {
        val main = collections()
        // A long press starts selection mode, after which a plain tap adds a tile instead of
        // opening the viewer.
        Host.longPress(row(main, 1))
        Host.tap(row(main, 2))
        assertEquals("2 selected", main.supportActionBar!!.title)
        assertTrue(menu(main).findItem(R.id.menuShare).isVisible)
        assertFalse(menu(main).findItem(R.id.menuIncreaseCount).isVisible)
        shadowOf(main).clickMenuItem(R.id.menuShare)
        // The suppression covers the deprecated untyped getParcelableArrayListExtra.
        @Suppress("DEPRECATION")
        assertEquals(2, Host.chosen(main).getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
        // Sharing ends selection mode, and the title resets at once; menu visibility is read only
        // after idling.
        assertEquals(main.getString(R.string.collections), main.supportActionBar!!.title)
        Host.idleFor(100)
        assertFalse(menu(main).findItem(R.id.menuShare).isVisible)

        Host.longPress(row(main, 4))
        // The first back press only clears the selection; the second, with nothing selected,
        // finishes the activity.
        main.onBackPressed()
        assertEquals(main.getString(R.string.collections), main.supportActionBar!!.title)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aboutUsShowsTheIconNameAndVersion() {
        val main = collections()
        shadowOf(main).clickMenuItem(R.id.menuAboutUs)
        val texts = Host.texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
        assertTrue(texts.contains("Gallery"))
        // Only the prefix is checked, so both "1.0" and "1.0.0" pass.
        assertTrue(texts.any { it.contains("Version 1.0") })
    }

    private fun openItem(main: MainActivity, position: Int): MultiViewPagerActivity {
        row(main, position).performClick()
        return Host.follow(main, MultiViewPagerActivity::class.java)
    }

    @Test
    fun theDateViewerOpensAtTheItemRotatesImagesOnlyAndPlaysVideos() {
        val main = collections()
        val viewer = openItem(main, 1)
        val pager = viewer.findViewById<ViewPager>(R.id.viewPager)
        val menu = viewer.findViewById<Toolbar>(R.id.my_toolbar).menu
        // The tile at adapter position 1 opens page 0, since header rows are not pages.
        assertEquals(0, pager.currentItem)
        assertEquals("today", viewer.supportActionBar!!.title)
        assertTrue(menu.findItem(R.id.menuRotate).isVisible)
        pager.setCurrentItem(1, false)
        Host.idleFor(100)
        assertEquals("clip", viewer.supportActionBar!!.title)
        assertFalse(menu.findItem(R.id.menuRotate).isVisible)
        // The pager's children are not ordered by page, so the video page is found by its visible
        // play button rather than by index.
        val page = pager.getChildAt((0 until pager.childCount).first { pager.getChildAt(it).findViewById<View>(R.id.imgPlay).visibility == View.VISIBLE })
        page.findViewById<View>(R.id.imgPlay).performClick()
        val player = Host.follow(viewer, VideoPlayActivity::class.java)
        // A timeline with one window shows the clip has been handed to the player.
        Host.waitFor("the player") { player.simpleExoPlayer.currentTimeline.windowCount == 1 }
        assertEquals("clip.mp4", player.findViewById<Toolbar>(R.id.my_toolbar).title)
    }

    @Test
    fun theDateViewerDeletesAndHandsFilesOn() {
        val main = collections()
        val viewer = openItem(main, 4)
        val pager = viewer.findViewById<ViewPager>(R.id.viewPager)
        // Position 4, the old photo, is the third page, after today's photo and the clip.
        assertEquals(2, pager.currentItem)
        shadowOf(viewer).clickMenuItem(R.id.menuShare)
        assertEquals(Intent.ACTION_SEND, Host.chosen(viewer).action)
        shadowOf(viewer).clickMenuItem(R.id.menuSetAs)
        assertEquals(Intent.ACTION_ATTACH_DATA, Host.chosen(viewer).action)
        shadowOf(viewer).clickMenuItem(R.id.menuEdit)
        assertEquals(Intent.ACTION_EDIT, Host.chosen(viewer).action)
        shadowOf(viewer).clickMenuItem(R.id.menuInfo)
        assertTrue(Host.texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).contains("old.jpg"))

        // Starting the slideshow from the first page with the dialog's first option and idling 1.1
        // s moves to the next page.
        pager.setCurrentItem(0, false)
        shadowOf(viewer).clickMenuItem(R.id.menuSideShow)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        Host.idleFor(1100)
        assertEquals(1, pager.currentItem)
        val pages = pager.adapter as MultiPagerAdapter
        // After the current page's image is tapped, two more seconds pass without the pager
        // moving.
        pages.getImageMap().getValue(1).performClick()
        Host.idleFor(2000)
        assertEquals(1, pager.currentItem)

        shadowOf(viewer).clickMenuItem(R.id.menuDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        assertFalse(clip.exists())
        assertEquals(2, pager.adapter!!.count)
        assertEquals("old", viewer.supportActionBar!!.title)
        // The page now at index 1 is an image, so its play button is hidden and rotate is offered
        // again.
        assertEquals(View.GONE, (pages.getImageMap().getValue(1).parent as View).findViewById<View>(R.id.imgPlay).visibility)
        assertTrue(viewer.findViewById<Toolbar>(R.id.my_toolbar).menu.findItem(R.id.menuRotate).isVisible)
        shadowOf(viewer).clickMenuItem(R.id.menuInfo)
        assertTrue(Host.texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).contains("old.jpg"))
        // The row count is polled rather than read once, until only the two photos' rows remain.
        Host.waitFor("the row to go") { onWorker { ApplicationBootstrap.galleryDB.folderDetailsDao().getAllMedia() }.size == 2 }
    }

    @Test
    fun theFourthBackOutsideCollectionsAsksForARatingUntilRated() {
        val main = Host.startGallery(storage.root)
        // The first three back presses outside Collections show no rating dialog; the fourth does.
        repeat(3) { main.onBackPressed() }
        assertEquals(null, ShadowDialog.getLatestDialog().takeIf { it is AlertDialog && it.isShowing })
        fun fourthBack(): AlertDialog {
            repeat(4) { main.onBackPressed() }
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        main.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling closes the dialog without setting "rateus", so the prompt comes back after
        // another four presses.
        dialog.findViewById<View>(R.id.imgCancel)!!.performClick()
        assertFalse(dialog.isShowing)
        assertFalse(AppSharedPreference.fetchBooleanPreference("rateus", false))

        dialog = fourthBack()
        dialog.findViewById<View>(R.id.feedback)!!.performClick()
        assertEquals(main.getString(R.string.thanks_for_feedback), ShadowToast.getTextOfLatestToast())
        assertTrue(AppSharedPreference.fetchBooleanPreference("rateus", false))

        // Clearing the flag makes the next fourth press prompt again.
        AppSharedPreference.saveBooleanPreference("rateus", false)
        dialog = fourthBack()
        dialog.findViewById<View>(R.id.rateus)!!.performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals("market://details?id=brivefen.com.gallery", store.dataString)
        assertTrue(AppSharedPreference.fetchBooleanPreference("rateus", false))
        assertTrue(main.isFinishing)

        // Once the app is rated, four more presses add no dialog, checked by the shown-dialog
        // count staying the same.
        val shown = ShadowDialog.getShownDialogs().size
        repeat(4) { main.onBackPressed() }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
