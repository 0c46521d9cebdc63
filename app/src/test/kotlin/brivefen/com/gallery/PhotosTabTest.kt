/*
 * Robolectric tests of the photo folders tab over a temporary storage root. setUp calls
 * Host.reset, makes Camera10 with one file and Camera2 with two, and gives the two folders
 * distinct modified times. Each test starts the gallery over that root through Host and drives the
 * toolbar menu or a dialog. It then checks the texts of the rcvFolder children, the
 * GridLayoutManager span count and the ints AppSharedPreference stores under short keys.
 */
package brivefen.com.gallery

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brivefen.com.gallery.home.HomeFragment
import brivefen.com.gallery.utils.AppSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class PhotosTabTest {
    @get:Rule
    val storage = TemporaryFolder()

    @Before
    fun setUp() {
        Host.reset()
        val camera10 = storage.newFolder("Camera10")
        Host.mediaFile(camera10, "a.jpg", 3_000_000L)
        val camera2 = storage.newFolder("Camera2")
        Host.mediaFile(camera2, "b.jpg", 1_000_000L)
        Host.mediaFile(camera2, "c.jpg", 2_000_000L)
        // The folder times are set only after the files are added, because adding an entry to a
        // directory updates its modified time. Camera10 ends up the newer folder.
        camera10.setLastModified(5_000_000L)
        camera2.setLastModified(1_000_000L)
    }

    private fun folders(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.rcvFolder)

    /**
     * Each child's texts are joined with a space, so a tile reads "Camera10(1)" and a list row
     * adds the folder path after it.
     */
    private fun tiles(activity: MainActivity): List<String> {
        Host.idleFor(100)
        val list = folders(activity)
        return (0 until list.childCount).map { Host.texts(list.getChildAt(it)).joinToString(" ") }
    }

    private fun menuItem(activity: MainActivity, id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun foldersShowAsTilesWithThumbnailsOrAsAList() {
        val activity = Host.startGallery(storage.root)
        assertEquals(listOf("Camera10(1)", "Camera2(2)"), tiles(activity))
        val thumbnail = folders(activity).getChildAt(0).findViewById<ImageView>(R.id.imgFolder)
        // The thumbnail is set later than the tile, so the test polls for it.
        Host.waitFor("the thumbnail") { thumbnail.drawable != null }

        // A "vt" of 1 stored before the next start makes the new gallery show list rows with
        // paths.
        AppSharedPreference.saveIntPreference("vt", 1)
        val list = Host.startGallery(storage.root)
        assertEquals(listOf("Camera10(1) ${File(storage.root, "Camera10").path}", "Camera2(2) ${File(storage.root, "Camera2").path}"), tiles(list))
    }

    @Test
    fun theSortDialogResortsTheFolders() {
        val activity = Host.startGallery(storage.root)
        shadowOf(activity).clickMenuItem(R.id.menuSort)
        Host.idleFor(100)
        val home = activity.supportFragmentManager.findFragmentById(R.id.container) as HomeFragment
        val dialog = (home.childFragmentManager.findFragmentByTag("sort") as DialogFragment).requireView()
        dialog.findViewById<RadioGroup>(R.id.rgType).check(R.id.rbName)
        dialog.findViewById<RadioGroup>(R.id.rgOrder).check(R.id.rbAscending)
        dialog.findViewById<Button>(R.id.btnOk).performClick()
        // Name order compares digit runs by value, so Camera2 comes before Camera10. Plain string
        // order would put Camera10 first, because '1' sorts before '2'.
        assertEquals(listOf("Camera2(2)", "Camera10(1)"), tiles(activity))
        // The fallbacks passed to fetchIntPreference differ from the expected values, so these
        // checks pass only if the dialog stored both choices.
        assertEquals(1, AppSharedPreference.fetchIntPreference("st", 0))
        assertEquals(0, AppSharedPreference.fetchIntPreference("ot", 1))
    }

    @Test
    fun columnsStayWithinOneToTenAndAreKept() {
        val activity = Host.startGallery(storage.root)
        val grid = folders(activity).layoutManager as GridLayoutManager
        assertEquals(2, grid.spanCount)
        // Twelve steps exceed the eight from the default of 2 up to 10 and the nine from 10 down
        // to 1, so each run must stop at its bound.
        repeat(12) { shadowOf(activity).clickMenuItem(R.id.menuIncreaseCount) }
        assertEquals(10, grid.spanCount)
        repeat(12) { shadowOf(activity).clickMenuItem(R.id.menuDecreaseCount) }
        assertEquals(1, grid.spanCount)
        shadowOf(activity).clickMenuItem(R.id.menuIncreaseCount)
        val again = Host.startGallery(storage.root)
        assertEquals(2, (folders(again).layoutManager as GridLayoutManager).spanCount)
        // With a fallback of 0, this passes only if the count of 2 was stored, not just taken as
        // the default again.
        assertEquals(2, AppSharedPreference.fetchIntPreference("gs", 0))
    }

    @Test
    fun viewByListIsKeptAndHidesTheColumnItems() {
        val activity = Host.startGallery(storage.root)
        assertTrue(menuItem(activity, R.id.menuIncreaseCount).isVisible)
        shadowOf(activity).clickMenuItem(R.id.menuViewBy)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking position 1 picks the dialog's second choice, which the test expects to store
        // "vt" as 1.
        dialog.listView.performItemClick(null, 1, 1)
        Host.idleFor(100)
        assertEquals(1, AppSharedPreference.fetchIntPreference("vt", 0))
        assertFalse(menuItem(activity, R.id.menuIncreaseCount).isVisible)
        assertFalse(menuItem(activity, R.id.menuDecreaseCount).isVisible)
        assertEquals(1, (folders(activity).layoutManager as GridLayoutManager).spanCount)
        assertNotNull(folders(activity).getChildAt(0).findViewById(R.id.folderPath))
    }

    @Test
    fun cameraOpensTheStillImageCameraOnlyWhenOneIsInstalled() {
        val activity = Host.startGallery(storage.root)
        shadowOf(activity).clickMenuItem(R.id.menuCamera)
        // No activity answers the still-image camera intent yet, so the click starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Still" }
        }
        // The intent is resolved to camera.app.Still and that activity is added, so the second
        // click finds a camera to start.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera)
        shadowOf(activity.packageManager).addActivityIfNotPresent(ComponentName("camera.app", "camera.app.Still"))
        shadowOf(activity).clickMenuItem(R.id.menuCamera)
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).nextStartedActivity.action)
    }
}
