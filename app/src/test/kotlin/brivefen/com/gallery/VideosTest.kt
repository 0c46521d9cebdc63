/*
 * Robolectric tests of the videos tab, a folder's video list and the player. setUp makes two
 * videos in Movies, with metadata registered through ShadowMediaMetadataRetriever, plus one image
 * in Camera. The helpers build on each other. videosTab starts the gallery and waits for both
 * video rows before switching tabs. openFolder taps the Movies tile and waits for the list. play
 * taps a row and waits for the player to queue the folder and then stop. The tests then read
 * preferences, views, ExoPlayer state and dialogs.
 */
package brivefen.com.gallery

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import brivefen.com.gallery.Host.onWorker
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.videoplaylist.VideoPlayActivity
import com.brivefen.commons.views.DragSelectionRCV
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixvenix.ApplicationBootstrap
import com.ixvenix.videoplaylist.VideoPlayListActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideosTest {
    @get:Rule
    val storage = TemporaryFolder()
    private lateinit var movies: File

    /** What the device reports of a video: its length and size. */
    private fun video(folder: File, name: String, seconds: Int, modified: Long): File {
        val file = File(folder, name)
        // The byte count grows with the length. 65 seconds give 133,120 bytes, shown as 130.00 KB
        // since 133,120 / 1024 = 130, and 7 seconds give 14,336 bytes.
        file.writeBytes(ByteArray(2048 * seconds))
        file.setLastModified(modified)
        // Durations are registered in milliseconds. 65 becomes 65000, which the list shows as
        // 01:05, and 7 becomes 7000, shown as 00:07.
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        return file
    }

    @Before
    fun setUp() {
        Host.reset()
        movies = storage.newFolder("Movies")
        // short.mp4 gets the later time, and with no sort preference set the tests expect it in
        // row 0.
        video(movies, "long.mp4", 65, 2_000_000L)
        video(movies, "short.mp4", 7, 3_000_000L)
        // The image makes a photo folder too, so the videos tab must leave Camera out.
        Host.mediaFile(storage.newFolder("Camera"), "a.jpg")
    }

    private fun videosTab(): MainActivity {
        val main = Host.startGallery(storage.root)
        // The tab is opened only after both video rows of Movies are stored, so it is checked
        // against data that already exists.
        Host.waitFor("the video rows") { onWorker { ApplicationBootstrap.galleryDB.folderDetailsDao().getMediaFromPath(movies.path, 2) }.size == 2 }
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nvVideos
        Host.idleFor(100)
        return main
    }

    private fun openFolder(): VideoPlayListActivity {
        val main = videosTab()
        main.findViewById<DragSelectionRCV>(R.id.rcvFolder).getChildAt(0).performClick()
        val list = Host.follow(main, VideoPlayListActivity::class.java)
        // Two children mean both videos of the folder are bound.
        Host.waitFor("the videos") { list.findViewById<RecyclerView>(R.id.rcv_list).childCount == 2 }
        return list
    }

    private fun row(list: VideoPlayListActivity, position: Int) = list.findViewById<RecyclerView>(R.id.rcv_list).getChildAt(position)

    private fun play(position: Int): VideoPlayActivity {
        val list = openFolder()
        row(list, position).performClick()
        val player = Host.follow(list, VideoPlayActivity::class.java)
        // Two timeline windows mean the whole folder was queued, not only the tapped video.
        Host.waitFor("the player") { player.simpleExoPlayer.currentTimeline.windowCount == 2 }
        // The test's videos hold no frames: the player stops on an error, and may show its controls.
        Host.waitFor("the player to stop") { player.simpleExoPlayer.playerError != null }
        Host.idleFor(100)
        return player
    }

    @Test
    fun theVideosTabShowsTheVideoFoldersAsTilesOrAList() {
        val main = videosTab()
        assertEquals(main.getString(R.string.videos), main.supportActionBar!!.title)
        val tile = main.findViewById<DragSelectionRCV>(R.id.rcvFolder).getChildAt(0)
        // Only Movies holds videos, so the tab shows one tile with a count of 2.
        assertEquals(listOf("Movies(2)"), Host.texts(tile))
        Host.waitFor("the thumbnail") { tile.findViewById<ImageView>(R.id.videoFolder).drawable != null }

        // Leaving for the photos tab and coming back makes the videos tab read "vt" again. In list
        // mode the row adds the folder path.
        AppSharedPreference.saveIntPreference("vt", 1)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nvPhotos
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nvVideos
        Host.idleFor(100)
        assertEquals(listOf("Movies(2)", movies.path), Host.texts(main.findViewById<DragSelectionRCV>(R.id.rcvFolder).getChildAt(0)))
    }

    @Test
    fun aVideoFolderListsItsVideosWithTheirDurations() {
        val list = openFolder()
        assertEquals("Movies", list.supportActionBar!!.title)
        // Row 0 is the 7-second short.mp4 and row 1 the 65-second long.mp4, each duration
        // formatted as minutes and seconds.
        assertEquals("00:07", row(list, 0).findViewById<TextView>(R.id.txtDuration).text)
        assertEquals("01:05", row(list, 1).findViewById<TextView>(R.id.txtDuration).text)

        AppSharedPreference.saveIntPreference("vt", 1)
        // A new list activity is built from the same intent, so it starts with "vt" already set to
        // 1. Its rows then add the name and the size.
        val rows = Robolectric.buildActivity(VideoPlayListActivity::class.java, list.intent).setup().get()
        Host.waitFor("the rows") { rows.findViewById<RecyclerView>(R.id.rcv_list).childCount == 2 }
        assertEquals(listOf("long.mp4", "01:05", "130.00KB"), Host.texts(row(rows, 1)))
    }

    @Test
    fun tappingAVideoPlaysTheFolderFromItInTheListsOrder() {
        AppSharedPreference.saveIntPreference("st", 1) // by name
        AppSharedPreference.saveIntPreference("ot", 0) // ascending
        // With names ascending, long.mp4 is row 0. Tapping it plays long.mp4 first and queues
        // short.mp4 after it.
        val player = play(0)
        assertEquals("long.mp4", player.findViewById<androidx.appcompat.widget.Toolbar>(R.id.my_toolbar).title)
        val timeline = player.simpleExoPlayer.currentTimeline
        val played = (0 until 2).map { timeline.getWindow(it, Timeline.Window()).mediaItem.playbackProperties!!.uri.path }
        assertEquals(listOf(File(movies, "long.mp4").path, File(movies, "short.mp4").path), played)
        assertEquals(0, player.simpleExoPlayer.currentWindowIndex)
        assertTrue(player.simpleExoPlayer.playWhenReady)
    }

    @Test
    fun theControlsToggleLockRotateAndResize() {
        val player = play(0)
        val view = player.findViewById<PlayerView>(R.id.player_view)
        val unlock = player.findViewById<View>(R.id.img_lock_independent)
        fun tap() {
            val now = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100f, 100f, 0))
        }
        // The controls may already be showing after the error, so one tap first brings them to the
        // hidden state the checks start from.
        if (player.controlView.visibility == View.VISIBLE) tap()
        assertEquals(View.GONE, player.controlView.visibility)
        tap()
        assertEquals(View.VISIBLE, player.controlView.visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.my_toolbar).visibility)
        tap()
        assertEquals(View.GONE, player.controlView.visibility)
        tap()
        // While the player is locked, taps leave the controls hidden, and only the separate unlock
        // view brings them back.
        player.controlView.findViewById<View>(R.id.lock).performClick()
        assertEquals(View.GONE, player.controlView.visibility)
        assertEquals(View.VISIBLE, unlock.visibility)
        tap()
        assertEquals(View.GONE, player.controlView.visibility)
        tap()
        unlock.performClick()
        assertEquals(View.VISIBLE, player.controlView.visibility)

        val rotate = player.findViewById<View>(R.id.img_screen_rotation)
        // Each click on the rotation view switches the requested orientation, first to landscape
        // and then to portrait.
        rotate.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.requestedOrientation)
        rotate.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.requestedOrientation)

        val resize = player.controlView.findViewById<View>(R.id.exo_fullscreen_icon)
        val frame = player.findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)
        // Each click steps the resize mode: first FILL, then FIT, and three more clicks, five in
        // all, reach FIXED_HEIGHT, which is read from the content frame.
        resize.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        resize.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)
        repeat(3) { resize.performClick() }
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, frame.resizeMode)
    }

    @Test
    fun draggingOnTheLeftSetsBrightnessAndOnTheRightVolume() {
        val player = play(0)
        val view = player.findViewById<PlayerView>(R.id.player_view)
        val audio = player.getSystemService(AudioManager::class.java)
        // The volume starts at 5, so the step made by the drag can be measured.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        fun drag(x: Float) {
            val now = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300f, 0))
            // Ten moves of 5 pixels take the finger 50 pixels up. The progress bar exists during
            // the drag and is removed on release.
            for (step in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 300f - step * 5, 0))
            assertTrue(player.findViewById<View>(R.id.vertical_progressbar) != null)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 250f, 0))
            assertEquals(null, player.findViewById<View>(R.id.vertical_progressbar))
        }
        // x = 100 falls on the left and is expected to set the window brightness to 0.7. x = 700
        // falls on the right and raises the volume from 5 to 6.
        drag(100f)
        assertEquals(0.7f, player.window.attributes.screenBrightness, 0.001f)
        drag(700f)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun theMenuDeletesSharesEditsAndShowsInfo() {
        val player = play(0)
        player.simpleExoPlayer.next() // from short.mp4 on to the next video
        Host.idleFor(100)
        val file = File(movies, "long.mp4")
        shadowOf(player).clickMenuItem(R.id.menuInfo)
        val info = Host.texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
        // The info dialog lists the name, the path and the size, 130.00 KB for 65 × 2048 bytes.
        assertTrue(info.containsAll(listOf("long.mp4", file.path, "130.00 KB")))
        shadowOf(player).clickMenuItem(R.id.menuShare)
        // Share and edit are each expected to start an intent with the matching action.
        assertEquals(Intent.ACTION_SEND, Host.chosen(player).action)
        shadowOf(player).clickMenuItem(R.id.menuEdit)
        assertEquals(Intent.ACTION_EDIT, Host.chosen(player).action)

        // Confirming the delete dialog removes the file, finishes the player and, once polled,
        // leaves one video row for Movies.
        shadowOf(player).clickMenuItem(R.id.menuDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        assertFalse(file.exists())
        assertTrue(player.isFinishing)
        Host.waitFor("the row to go") { onWorker { ApplicationBootstrap.galleryDB.folderDetailsDao().getMediaFromPath(movies.path, 2) }.size == 1 }
    }
}
