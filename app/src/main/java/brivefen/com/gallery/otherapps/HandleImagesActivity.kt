/*
 * Shows a swipeable viewer for the images of one folder. The list is read from the gallery
 * database and sorted on a worker thread, then handed to a pager adapter on the UI thread. Each
 * menu action works on the page at viewPager.currentItem: rotate the shown view, save it rotated
 * as a new PNG, delete, share, edit, set as, show info, or run a slideshow. rotateAngle is shared
 * state that decides whether Save or Share is shown, so every change to it is followed by
 * invalidateOptionsMenu. A running slideshow stops on a pager click, a fullscreen toggle, a new
 * slideshow or onPause.
 */
package brivefen.com.gallery.otherapps

import android.os.Build
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.ixvenix.ApplicationBootstrap
import com.brivefen.commons.dialogs.DialogWithEdiText
import com.brivefen.commons.dialogs.InfoData
import com.brivefen.commons.dialogs.InfoDialog
import com.brivefen.commons.dialogs.OkCancelDialog
import com.brivefen.commons.dialogs.SingleChoiceDialog
import com.brivefen.commons.extentions.FullScreen
import com.brivefen.commons.extentions.getRotatedBitmap
import com.brivefen.commons.extentions.openIntent
import com.brivefen.commons.extentions.rotateViewWithAngle
import com.brivefen.commons.extentions.setAsIntent
import com.brivefen.commons.extentions.shareIntent
import com.brivefen.commons.extentions.showSystemUI
import com.brivefen.commons.extentions.size
import com.brivefen.commons.extentions.sizeInString

import java.io.File
import java.io.IOException
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_handle_images.*

import brivefen.com.gallery.R
import brivefen.com.gallery.ImageLoader
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.imagedisplay.ImgPagerAdapter
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.DepthPageTransformer

class HandleImagesActivity : AppCompatActivity() {

    /**
     * Assigned only in the UI-thread callback after the background load, so it is uninitialized
     * until that callback has run.
     */
    private lateinit var adapter: ImgPagerAdapter
    /**
     * Set by startSlideShow. It is only read behind the handler check, which holds because handler
     * is created just before startSlideShow runs.
     */
    private lateinit var runnable: Runnable
    private lateinit var folderDetail: ArrayList<FolderDetails>
    var isFullscreen = false
    /**
     * Created only when a slideshow is chosen, so whether it is initialized is the guard before
     * callbacks are removed.
     */
    private lateinit var handler: Handler
    /**
     * Read on every tick; false ends the loop at the next tick even if a callback is already
     * queued.
     */
    var slideShow = false
    /**
     * Cumulative degrees applied to the current view, growing 0, 90, 180 and so on without
     * wrapping, so four rotations give 360 and Save stays visible.
     */
    private var rotateAngle = 0f


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // statusBarColor exists from Lollipop on and only takes effect with the
        // system-bar-background flag set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.transperent)
        }
        setContentView(R.layout.activity_handle_images)
        setSupportActionBar(my_toolbar)
        supportActionBar!!.title = intent.getStringExtra("fn")
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        showSystemUI()
        // Keeps the database query off the main thread. folderDetail is written here and only read
        // once runOnUiThread posts back.
        Thread {

            folderDetail = ApplicationBootstrap.galleryDB.folderDetailsDao()
                .getMediaFromPath(intent.getStringExtra("fp"), AppConstants.TYPE_IMAGES) as ArrayList<FolderDetails>
            // The return value is discarded; 4 is the fallback when no "stfd" preference is
            // stored.
            ImageLoader.getSortedFolderDetails(
                folderDetail,
                AppSharedPreference.fetchIntPreference("stfd", 4)
            )

            runOnUiThread {
                // The function reference lets the adapter toggle fullscreen.
                adapter = ImgPagerAdapter(this, folderDetail, ::showFullScren)
                viewPager.adapter = adapter
                // Opens at the index from the "se" extra, or 0 if it is absent.
                viewPager.setCurrentItem(intent.getIntExtra("se", 0), true)
                viewPager.setPageTransformer(true, DepthPageTransformer())
            }

        }.start()
        // A click ends the slideshow. The check is needed because handler and runnable exist only
        // after one has been started.
        viewPager.setOnClickListener {
            if (::handler.isInitialized) {
                handler.removeCallbacks(runnable)
                slideShow = false
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Rotation belongs to one page, so leaving it resets the angle and rebuilds the menu
            // back to Share.
            override fun onPageSelected(position: Int) {
                if (rotateAngle != 0f) {
                    rotateAngle = 0f
                    invalidateOptionsMenu()
                }
            }

        })

    }

    /**
     * Also stops any slideshow, so a fullscreen toggle during a show ends it.
     */
    fun showFullScren() {
        if (::handler.isInitialized) {
            handler.removeCallbacks(runnable)
            slideShow = false
        }
        if (!isFullscreen) {
            hideSystemUI()
        } else {
            showSystemUI()
        }
    }


    private fun hideSystemUI() {
        isFullscreen = true
        window.FullScreen()
        // Moves the toolbar up by its own bottom coordinate, which takes it fully off the top
        // edge.
        my_toolbar.animate().translationY((-my_toolbar.bottom).toFloat())
            .setInterpolator(AccelerateInterpolator()).start()
    }

    private fun showSystemUI() {
        isFullscreen = false
        window.showSystemUI()
        my_toolbar.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).start()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.img_display, menu)
        // Exactly one of Save and Share is visible: Save while rotated, Share while not.
        menu!!.findItem(R.id.menuSave).isVisible=rotateAngle!=0f
        menu!!.findItem(R.id.menuShare).isVisible=rotateAngle==0f
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> finish()
            R.id.menuDelete -> deleteFile()
            R.id.menuRotate -> {
                // Animates from the old angle to the old angle plus 90 before the field is
                // updated; for example, 90 goes to 180. getValue throws if the map has no view for
                // this position.
                adapter.imageMap.getValue(viewPager.currentItem).rotateViewWithAngle(rotateAngle,rotateAngle+90f)
                rotateAngle += 90f
                invalidateOptionsMenu()
            }
            R.id.menuSave -> {
                // The name field is prefilled with the current file's name, and only the positive
                // button saves.
                DialogWithEdiText(this,
                    folderDetail[viewPager.currentItem].name,"Enter File Name") { which, name ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        saveImage(name)
                    }
                }
            }
            R.id.menuEdit -> {
                var file = File(folderDetail[viewPager.currentItem].path)
                openIntent(this, file, packageName)

            }
            R.id.menuSideShow -> {
                // The value returned by the dialog is passed to startSlideShow, which uses it as
                // seconds.
                var array = arrayOf("1 Sec", "2 Sec", "3 sec", "4 Sec", "5 Sec")
                SingleChoiceDialog(this, array, "", 1) { s ->
                    slideShow = true
                    // Handler() binds to the main looper here, so ticks run on the UI thread.
                    // A show already running stops, so only the new one advances the pages.
                    if (::handler.isInitialized) handler.removeCallbacks(runnable)
                    handler = Handler()
                    startSlideShow(s)
                    hideSystemUI()
                }
            }
            R.id.menuShare -> shareIntent(
                this,
                folderDetail[viewPager.currentItem].path,
                packageName
            )
            R.id.menuSetAs -> {
                val file = File(folderDetail[viewPager.currentItem].path)
                setAsIntent(this, file, packageName)
            }
            R.id.menuInfo -> showProperties()


        }

        return super.onOptionsItemSelected(item)
    }

    private fun saveImage(fileName: String) {
        // The new file goes into the same folder as the current image.
        var file = File(folderDetail[viewPager.currentItem].parentPath, fileName)
        val bitmap =
            adapter.imageMap.getValue(viewPager.currentItem).getRotatedBitmap(rotateAngle)
        var out: FileOutputStream? = null
        try {
            file.createNewFile()
            out = FileOutputStream(file);
            // use closes the stream even if compress throws.
            out.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: IOException) {
            e.printStackTrace();
        }
        // If the write failed and the file stayed empty, nothing is recorded, but the menu is
        // still refreshed below.
        if (file.size > 0) {
            var media = FolderDetails(
                null, file.name, file.path, file.parentFile.path,
                file.lastModified(), file.lastModified(), file.size, AppConstants.TYPE_IMAGES, 0
            )
            // The insert runs on a worker thread. The list is updated without waiting for it, and
            // the copy is appended at the end rather than beside its source.
            Thread{
                ApplicationBootstrap.galleryDB.folderDetailsDao().insert(media)
            }.start()
            folderDetail.add(media)
            adapter.notifyDataSetChanged()
            rotateAngle=0f
        }
        invalidateOptionsMenu()

    }

    private fun showProperties() {
        var file = File(folderDetail[viewPager.currentItem].path)
        var data = ArrayList<InfoData>()
        data.add(InfoData(getString(R.string.name), file.name))
        data.add(InfoData(getString(R.string.path), file.path))
        data.add(InfoData(getString(R.string.size), file.sizeInString()))
        data.add(
            InfoData(
                getString(R.string.lastmodified),
                AppConstants.getMyPrettyDate(file.lastModified())
            )
        )
        InfoDialog(this, data, "Media Info")
    }

    private fun deleteFile() {
        OkCancelDialog(this,
            getString(R.string.deleteMessage, folderDetail[viewPager.currentItem].name), "hg"
        ) { which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The index comes from currentItem. media is read before removeAt so the database
                // delete can still find the record.
                File(folderDetail[viewPager.currentItem].path).delete()
                val media = folderDetail[viewPager.currentItem]
                folderDetail.removeAt(viewPager.currentItem)
                Thread {
                    ApplicationBootstrap.galleryDB.folderDetailsDao()
                        .deleteMedia(media)
                }.start()
                // The item that followed the deleted one now stands at the current index.
                viewPager.adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * time is in seconds; for example, 3 becomes 3000 ms between page changes.
     */
    private fun startSlideShow(time: Int) {
        // Advances one page per tick and wraps around to the first page
        runnable = object : Runnable {
            override fun run() {
                if (slideShow) {
                    // With 5 pages, from index 4 the show wraps back to index 0.
                    if (viewPager.currentItem < viewPager.adapter!!.count - 1)
                        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                    else
                        viewPager.setCurrentItem(0, true)
                    // Reschedules itself only while slideShow is true.
                    handler.postDelayed(this, time * 1000.toLong())
                }
            }

        }
        handler.postDelayed(runnable, time * 1000.toLong())

    }

    /**
     * Pending ticks are removed but slideShow stays true, so the show does not resume until it is
     * started again.
     */
    override fun onPause() {
        super.onPause()
        if (::handler.isInitialized) {
            handler.removeCallbacks(runnable)
        }
    }
}
