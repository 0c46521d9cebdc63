/*
 * Shows the items of the shared FileLoader.dataList in a swipeable pager, starting at the index
 * passed in the intent, and offers actions on the current item from the options menu. The page
 * listener keeps the toolbar title, the image flag and the rotation angle in step with the
 * selected page, then rebuilds the menu so its visibility rules see the new state. Toggling
 * fullscreen slides the toolbar away or back and cancels any running slideshow. The slideshow is a
 * runnable that reposts itself on a Handler, and onPause and any newly started show remove it.
 * Deleting an item removes the file, its list entry and its database row, then refreshes the
 * pager.
 */
package brivefen.com.gallery.datewisedetails

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.ixvenix.ApplicationBootstrap
import com.brivefen.commons.dialogs.InfoData
import com.brivefen.commons.dialogs.InfoDialog
import com.brivefen.commons.dialogs.OkCancelDialog
import com.brivefen.commons.dialogs.SingleChoiceDialog
import com.brivefen.commons.extentions.FullScreen
import com.brivefen.commons.extentions.lauchAboutUs
import com.brivefen.commons.extentions.openIntent
import com.brivefen.commons.extentions.setAsIntent
import com.brivefen.commons.extentions.shareIntent
import com.brivefen.commons.extentions.showSystemUI
import com.brivefen.commons.extentions.sizeInString
import com.brivefen.commons.extentions.rotateViewWithAngle

import java.io.File

import kotlinx.android.synthetic.main.activity_multi_view_pager.*

import brivefen.com.gallery.R
import brivefen.com.gallery.extensions.version
import brivefen.com.gallery.loaders.FileLoader
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.DepthPageTransformer

class MultiViewPagerActivity : AppCompatActivity() {

    /**
     * Degrees the current image has turned since it was selected. It grows by 90 per rotate tap
     * and is never wrapped, so after four taps it is 360 and still counts as rotated for the menu.
     */
    private var rotateAngle: Float = 0f
    var isFullscreen: Boolean = false
    /**
     * Created only when a slideshow starts, so every use first checks isInitialized. runnable is
     * assigned in startSlideShow right after the handler, so that check covers both.
     */
    private lateinit var handler: Handler
    private lateinit var runnable: Runnable
    /**
     * The runnable checks this before each advance, so clearing it stops the show at its next tick
     * even if a callback is still queued.
     */
    var slideShow=false
    private var isImage: Boolean = false
    private lateinit var adapter: MultiPagerAdapter
    private lateinit var pageListener: ViewPager.OnPageChangeListener
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = this.resources.getColor(R.color.transperent)
        }
        setContentView(R.layout.activity_multi_view_pager)
        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar(my_toolbar)

        // Display back button in the action bar
        supportActionBar!!.title = intent!!.getStringExtra("fie")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The adapter is built over the same list that deleteFile removes from, which is why
        // deletion calls notifyDataSetChanged afterward.
        adapter = MultiPagerAdapter(this, FileLoader.dataList,this)
        viewPager.adapter = adapter
        viewPager.setCurrentItem(intent!!.getIntExtra("se", 0), true)
        // The listener is only added further down, so isImage for the starting page is set here by
        // hand rather than by onPageSelected.
        isImage = FileLoader.dataList[viewPager.currentItem].isImage()
        viewPager.setPageTransformer(true, DepthPageTransformer())
        showSystemUI()

        pageListener = object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // The title is the name up to its first dot, so "my.photo.jpg" shows as "my" and a
                // name with no dot shows whole.
                supportActionBar!!.title=FileLoader.dataList[position].name.split(".")[0]
                isImage = FileLoader.dataList[position].isImage()
                // Causes onCreateOptionsMenu to run again, so Rotate follows isImage and Save and
                // Share follow the reset angle.
                invalidateOptionsMenu()
                rotateAngle=0f
            }

        }
        viewPager.addOnPageChangeListener(pageListener)

    }
    /**
     * Any slideshow is stopped before the toggle, so switching fullscreen either way ends the
     * show.
     */
    fun showFullScren(){
        if (this::handler.isInitialized) {
            handler.removeCallbacks(runnable)
            slideShow = false
        }
        if(isFullscreen){
            showSystemUI()
        }else{
            hideSystemUI()
        }
    }
    private fun hideSystemUI() {
        isFullscreen=true
        window.FullScreen()
        // Translating by minus the toolbar's bottom moves it fully above the top edge;
        // showSystemUI animates it back to 0.
        my_toolbar.animate()
            .translationY(-my_toolbar.bottom.toFloat())
            .setInterpolator(AccelerateInterpolator())
            .start()

    }

    private fun showSystemUI() {
        isFullscreen=false
        window.showSystemUI()
        my_toolbar.animate()
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.img_display, menu)
        menu!!.findItem(R.id.menuRotate).isVisible = isImage
        // Save shows only when the angle is nonzero and Share only when it is zero, so exactly one
        // of them is visible.
        menu.findItem(R.id.menuSave).isVisible = rotateAngle!=0f
        menu.findItem(R.id.menuShare).isVisible = rotateAngle==0f
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }

            R.id.menuAboutUs-> {
                lauchAboutUs(R.mipmap.ic_launcher,getString(R.string.app_name), packageName,version())
            }
            R.id.menuDelete->{
                deleteFile()
            }
            R.id.menuEdit -> {
                openIntent(this, File(FileLoader.dataList[viewPager.currentItem].path), packageName)
            }
            R.id.menuInfo -> {
                showProperties()
            }
            R.id.menuRotate -> {
                // Turns the view the adapter holds for the current index from the present angle to
                // 90 more. The angle is then stored and the menu rebuilt, so Save replaces Share.
                adapter.getImageMap().getValue(viewPager.currentItem).rotateViewWithAngle(rotateAngle,rotateAngle + 90f)
                rotateAngle+=90f
                invalidateOptionsMenu()
            }
            R.id.menuSetAs -> {
                setAsIntent(this, File( FileLoader.dataList[viewPager.currentItem].path), packageName)
            }
            R.id.menuShare -> {
                shareIntent(this, FileLoader.dataList[viewPager.currentItem].path,packageName)
            }

            R.id.menuSideShow -> {
                // The chosen index starts at 0, so picking "3 sec" (index 2) gives a 3-second
                // interval through it + 1.
                SingleChoiceDialog(this, arrayOf("1 Sec", "2 Sec", "3 sec", "4 Sec", "5 Sec"), "", 1) {
                    slideShow = true
                    // A show already running stops, so only the new one advances the pages.
                    if (this::handler.isInitialized) handler.removeCallbacks(runnable)
                    handler = Handler()
                    startSlideShow(it + 1)
                    hideSystemUI()
                }
            }
        }
        // Every branch falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    private fun showProperties() {
        // Name, size and date are read from the file on disk at the current item's path, not from
        // the list entry.
        val file = File(FileLoader.dataList[viewPager.currentItem].path)
        val data= ArrayList<InfoData>()
        data.add(InfoData(getString(R.string.name),file.name))
        data.add(InfoData(getString(R.string.path),file.path))
        data.add(InfoData(getString(R.string.size),file.sizeInString()))
        data.add(InfoData(getString(R.string.lastmodified),AppConstants.getMyPrettyDate(file.lastModified())))
        InfoDialog(this,data,"Media Info")
    }

    private fun deleteFile(){
        OkCancelDialog(this,getString(R.string.deleteMessage,FileLoader.dataList[viewPager.currentItem].name),"hg"){
            // Nothing is removed unless the positive button was pressed.
            if(it == DialogInterface.BUTTON_POSITIVE) {
                // Keep the path: after removal the current index points at the next item, whose
                // title and menu are shown.
                val path = FileLoader.dataList[viewPager.currentItem].path
                File(path).delete()
                FileLoader.dataList.removeAt(viewPager.currentItem)
                // The database row is removed on a background thread, and its result is not
                // checked.
                Thread { ApplicationBootstrap.galleryDB.folderDetailsDao().deleteMediaFromPath(path) }.start()
                viewPager.adapter!!.notifyDataSetChanged()
                // The bound check skips reselection when the index is past the shortened list, for
                // example after deleting the only item.
                if (viewPager.currentItem < FileLoader.dataList.size) pageListener.onPageSelected(viewPager.currentItem)
            }
        }
    }
    /**
     * The first advance comes after one full interval, and each tick reposts itself. With time 2
     * and five items starting at page 3, the pages go 4, 0, 1 and onward, every 2000 ms.
     */
    private fun startSlideShow(time: Int) {
        runnable = object : Runnable {
            override fun run() {

                // When slideShow is false, the tick ends without reposting, which ends the chain.
                if (slideShow) {
                    if (viewPager.currentItem < viewPager.adapter!!.count - 1)
                        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                    else
                        viewPager.setCurrentItem(0, true)
                    handler.postDelayed(this, time * 1000L)
                }
            }

        }
        handler.postDelayed(runnable, time * 1000L)
    }
    /**
     * Pending ticks are removed, but slideShow stays true, and no code here restarts the show on
     * resume.
     */
    override fun onPause() {
        super.onPause()
        if(this::handler.isInitialized)
            handler.removeCallbacks(runnable)
    }
}
