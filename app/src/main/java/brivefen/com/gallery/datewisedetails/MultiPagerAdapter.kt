/*
 * Feeds a ViewPager one page per FolderDetails entry, each loading the entry's path with Glide
 * into a zoomable image view. instantiateItem inflates and adds the page and records its image
 * view in imageMap by position. It also wires two taps: the image calls showFullScren on the
 * hosting activity, and the play button, shown only for videos, opens VideoPlayActivity with the
 * path. destroyItem removes the page view but leaves its imageMap entry.
 */
package brivefen.com.gallery.datewisedetails

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.brivefen.commons.extentions.makeGone
import com.brivefen.commons.extentions.makeVisible

import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.utils.ZoomImageView
import brivefen.com.gallery.videoplaylist.VideoPlayActivity

class MultiPagerAdapter( var context: Context, var images: ArrayList<FolderDetails>, var imageDisplayActivity: MultiViewPagerActivity) : PagerAdapter() {

    private val imageMap = HashMap<Int, ImageView>()

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page view itself is the key returned by instantiateItem, so an identity comparison
        // is enough.
        return view == `object`
    }


    // Pages are rebuilt on notifyDataSetChanged, so a removed item's page does not stay.
    override fun getItemPosition(`object`: Any) = POSITION_NONE

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.view_pager_row, container, false)
        val imageView = layout.findViewById<ZoomImageView>(R.id.pagerImageView)
        val imgPlay = layout.findViewById<ImageView>(R.id.imgPlay)

        Glide.with(context)
            .load(images[position].path)
            .error(R.mipmap.ic_launcher)
            .into(imageView)

        imageView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                imageDisplayActivity.showFullScren()
            }
        })
        (container).addView(layout)
        // Videos get a visible play button; other items hide it with gone, so it takes no space.
        if(images[position].isVideo()){
            imgPlay.makeVisible()
        }else{
            imgPlay.makeGone()
        }
        // This overwrites any earlier view for the same position, and destroyItem leaves the entry
        // in place.
        imageMap[position] = imageView
        imgPlay.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, VideoPlayActivity::class.java)
                intent.putExtra("filePath", images[position].path)
                context.startActivity(intent)
            }
        })


        return layout
    }
    fun getImageMap(): Map<Int, ImageView> {
        return imageMap
    }
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        container.removeView(view)
    }


}
