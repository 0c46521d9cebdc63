/*
 * Unit tests of the sort rules: AlphanumericComparator on plain strings, and
 * ImageLoader.getSortedFolders on three Folders, with the direction taken from the stored "ot"
 * value.
 */
package brivefen.com.gallery

import brivefen.com.gallery.database.Folders
import brivefen.com.gallery.utils.AppSharedPreference
import com.brivefen.commons.helper.AlphanumericComparator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SortRulesTest {

    @Test
    fun namesSortInNaturalOrder() {
        val names = listOf("img10", "img2", "img1", "a", "img02b", "b1c2", "b1c10")
        // Digit runs compare by value, so img2 precedes img10 and b1c2 precedes b1c10.
        assertEquals(listOf("a", "b1c2", "b1c10", "img1", "img2", "img02b", "img10"), names.sortedWith(AlphanumericComparator()))
    }

    private fun folder(name: String, size: Long, modified: Long) = Folders(null, "/$name", "", name, 1, modified, modified, size, 0, 1)

    @Test
    fun foldersSortByNameSizeOrDateEachWay() {
        val folders = arrayListOf(folder("Camera10", 5, 1), folder("camera2", 1, 3), folder("Art", 9, 2))
        fun sorted(type: Int, order: Int): List<String> {
            AppSharedPreference.saveIntPreference("ot", order)
            return ImageLoader.getSortedFolders(folders, type).map { it.folderName }
        }
        // Type 1 sorts by name without the case deciding, so camera2 sits between Art and
        // Camera10. Type 3 follows the sizes 1, 5, 9, and types 2 and 4 follow the times.
        assertEquals(listOf("Art", "camera2", "Camera10"), sorted(1, 0))
        assertEquals(listOf("Camera10", "camera2", "Art"), sorted(1, 1))
        assertEquals(listOf("camera2", "Camera10", "Art"), sorted(3, 0))
        assertEquals(listOf("camera2", "Art", "Camera10"), sorted(2, 1))
        assertEquals(listOf("Camera10", "Art", "camera2"), sorted(4, 0))
    }
}
