/*
 * Turns a list of FolderDetails into ViewPager pages. instantiateItem inflates a row layout and
 * loads the entry's path into its zoomable image with Glide, showing the launcher icon on error.
 * It also sends taps to showFullScren and records the image view by position. getCurrentImg and
 * imageMap expose those views, and rotateBitmap returns a rotated copy of a view's bitmap.
 */
package brivefen.com.gallery.imagedisplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.brivefen.commons.extentions.getBitmap

import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.utils.ZoomImageView

/**
 * One pager page per entry in images; tapping a page asks the activity that shows them to switch
 * to full screen.
 */
class ImgPagerAdapter(var context: Context, var images: ArrayList<FolderDetails>,var showFullScren: () -> Unit) : PagerAdapter(){

    /**
     * Keyed by page position. A rebuilt position overwrites the old view, and destroyItem leaves
     * entries in place.
     */
    private val imageMapStore = HashMap<Int, ImageView>()
     /**
      * Set on each instantiateItem call, so it holds the page built last. Reading it before any
      * page is built throws, because it is lateinit.
      */
     private lateinit var img : ImageView
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    // Pages are rebuilt on notifyDataSetChanged, so a removed image's page does not stay.
    override fun getItemPosition(obj: Any) = POSITION_NONE

    override fun getCount(): Int {
       return images.size
    }

    val imageMap: Map<Int, ImageView>
        get() = imageMapStore

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.view_pager_row, container, false)
        img = view.findViewById<ZoomImageView>(R.id.pagerImageView)
        Glide.with(context).load( images[position].path)
            .error(R.mipmap.ic_launcher)
            .into(img)


        img.setOnClickListener {
            showFullScren()
        }
        imageMapStore[position] = img
        container.addView(view)
        return view
    }

    fun getCurrentImg(): ImageView {
        return img
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
      container.removeView(view as View)
    }



    /**
     * Rotates by angle degrees about the origin, with filtering. The area taken from the bitmap is
     * the view's width by height in pixels, so createBitmap throws if the bitmap is smaller than
     * that.
     */
    fun rotateBitmap(source: ImageView, angle: Float): Bitmap {

        val matrix = Matrix()
        matrix.postRotate(angle)

        val bitmap = getBitmap(source)
        return Bitmap.createBitmap(bitmap, 0, 0, source.width, source.height, matrix, true)

    }
}
