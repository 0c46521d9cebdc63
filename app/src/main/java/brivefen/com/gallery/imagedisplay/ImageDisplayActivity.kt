/*
 * Shows the images of one folder in a swipeable pager, opened either by another app's view intent
 * for an image or from inside the app with extras that name the folder and the starting index. A
 * worker thread builds the image list from the database, or wraps a single unindexed file, then
 * posts back to the UI thread to attach the adapter. Each menu action works on the item at the
 * pager's current index. rotateAngle decides whether Save or Share is offered and is reset on page
 * change. The slideshow runs through handler and runnable, and a tap, a fullscreen toggle or
 * onPause cancels it.
 */
package brivefen.com.gallery.imagedisplay

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.ixvenix.ApplicationBootstrap
import com.brivefen.commons.dialogs.DialogWithEdiText
import com.brivefen.commons.dialogs.InfoData
import com.brivefen.commons.dialogs.InfoDialog
import com.brivefen.commons.dialogs.OkCancelDialog
import com.brivefen.commons.dialogs.SingleChoiceDialog
import com.brivefen.commons.extentions.FullScreen
import com.brivefen.commons.extentions.getRealPathFromURI
import com.brivefen.commons.extentions.getRotatedBitmap
import com.brivefen.commons.extentions.getSize
import com.brivefen.commons.extentions.openIntent
import com.brivefen.commons.extentions.rotateViewWithAngle
import com.brivefen.commons.extentions.setAsIntent
import com.brivefen.commons.extentions.shareIntent
import com.brivefen.commons.extentions.showSystemUI as showWindowSystemUI
import com.brivefen.commons.extentions.sizeInString
import java.io.File
import java.io.IOException
import java.io.FileOutputStream
import kotlinx.android.synthetic.main.activity_image_display.*
import brivefen.com.gallery.ImageLoader
import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.DepthPageTransformer

class ImageDisplayActivity : AppCompatActivity() {
    /**
     * Assigned on the worker thread in onCreate and handed to ImgPagerAdapter; saveImage and
     * deleteFile change it and then call notifyDataSetChanged, so indexes here must match pager
     * positions.
     */
    private lateinit var folderDetailList: ArrayList<FolderDetails>
    /**
     * Created only when a slideshow starts, which is why every use is behind an isInitialized
     * check.
     */
    private lateinit var handler: Handler
    private lateinit var adapter: ImgPagerAdapter
    /**
     * Read by the runnable on each tick; clearing it stops further reposts even when a tick is
     * already queued.
     */
    var slideShow = false
    var isFullscreen = false
    /**
     * Total rotation in degrees, raised by 90 per tap and never wrapped: four taps give 360, which
     * is still nonzero, so Save stays shown.
     */
    private var rotateAngle = 0f
    private lateinit var runnable: Runnable


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // statusBarColor is available only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.transperent)
        }
        setContentView(R.layout.activity_image_display)
        setSupportActionBar(my_toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Starting with system UI shown keeps isFullscreen false in step with the screen.
        showSystemUI()

        val action = intent.action
        val type = intent.type
        var folderPath: String
        var selectedImagePos = 0


        // Database reads and file checks run on this thread; title and adapter changes are posted
        // back to the main thread.
        Thread(Runnable {
            // External image view intent; any other launch falls through to the extras branch.
            if (Intent.ACTION_VIEW == action && type != null && type.startsWith("image/")) {
                val imageUri = intent.data
                // Turns the content URI into a file path; a null URI or path throws here.
                val filePath = getRealPathFromURI(imageUri!!)
                val file = File(filePath!!)
                var detail: FolderDetails? = null
                if (filePath != null) {
                    // A null result means the file is not in the database, so the pager shows only
                    // that one file.
                    detail = ApplicationBootstrap.galleryDB.folderDetailsDao().checkFile(filePath)
                }
                if (detail == null) {
                    val name = file.name
                    val modified = file.lastModified()
                    val size = file.getSize()
                    val dateAdded = file.lastModified()
                    val parentPath = file.parentFile.path
                    // Built from file metadata; lastModified fills both modified and taken.
                    val details = FolderDetails(id = null, name = name,
                        path = filePath, parentPath = parentPath, modified = dateAdded, taken = modified, size = size, type = AppConstants.TYPE_IMAGES, videoDuration = 0)
                    folderDetailList = ArrayList()
                    folderDetailList.add(details)
                } else {
                    folderPath = file.parentFile.absolutePath
                    folderDetailList = ApplicationBootstrap.galleryDB.folderDetailsDao().getMediaFromPath(folderPath, AppConstants.TYPE_IMAGES) as ArrayList<FolderDetails>
                    // Found by equality between the looked-up record and the folder's records.
                    selectedImagePos = folderDetailList.indexOf(detail)
                }

                Handler(Looper.getMainLooper()).post { supportActionBar!!.title = file.parentFile.name }
            } else {
                // Extras "fp" (folder path), "se" (start index, default 0) and "fn" (title) come
                // from the launching screen.
                folderPath = intent.getStringExtra("fp")
                selectedImagePos = intent.getIntExtra("se", 0)
                folderDetailList = ApplicationBootstrap.galleryDB.folderDetailsDao().getMediaFromPath(folderPath, AppConstants.TYPE_IMAGES) as ArrayList<FolderDetails>
                Handler(Looper.getMainLooper()).post { supportActionBar!!.title = intent.getStringExtra("fn") }
                // Uses the stored "stfd" preference, default 4; the return value is ignored, so
                // only changes made to folderDetailList itself affect order. The view-intent
                // branch skips this call.
                ImageLoader.getSortedFolderDetails(folderDetailList, AppSharedPreference.fetchIntPreference("stfd", 4))
            }
            runOnUiThread(Runnable {
                // A tap on an image calls showFullScren.
                adapter = ImgPagerAdapter(this, folderDetailList, ::showFullScren)
                viewPager.adapter = adapter
                viewPager.setCurrentItem(selectedImagePos, true)
                viewPager.setPageTransformer(true, DepthPageTransformer())
            })
        }).start()

        // A tap on the pager stops a running slideshow.
        viewPager.setOnClickListener { if (::handler.isInitialized) {
            handler.removeCallbacks(runnable)
            slideShow = false
        } }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {


            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // A rotation belongs to the page it was made on, so moving away resets it and rebuilds
            // the menu to bring Share back.
            override fun onPageSelected(position: Int) {
                if (rotateAngle != 0f) {
                    rotateAngle = 0f
                    invalidateOptionsMenu()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}


        })
    }

    /**
     * Toggles fullscreen; any toggle also stops the slideshow.
     */
    fun showFullScren() {
        if (::handler.isInitialized) {
            handler.removeCallbacks(runnable)
            slideShow = false
        }
        if (isFullscreen)
            showSystemUI()
        else
            hideSystemUI()

    }

    private fun hideSystemUI() {
        isFullscreen = true
        window.FullScreen()
        // Moving the toolbar up by its bottom coordinate takes it fully off screen.
        my_toolbar.animate().translationY((-my_toolbar.bottom).toFloat()).setInterpolator(AccelerateInterpolator()).start()
    }

    private fun showSystemUI() {
        isFullscreen = false
        window.showWindowSystemUI()
        my_toolbar.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).start()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.img_display, menu)
        // Exactly one of Save and Share is visible: Save for a rotated image, Share for an
        // unrotated one.
        menu!!.findItem(R.id.menuSave).isVisible = rotateAngle != 0f
        menu.findItem(R.id.menuShare).isVisible = rotateAngle == 0f
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.menuDelete -> deleteFile()
            R.id.menuInfo -> showProperties()
            R.id.menuRotate -> {
                // getValue needs the adapter to hold a view for the current position.
                val imgView = adapter.imageMap.getValue(viewPager.currentItem)
                // Animates from the old angle to 90 more, then stores the new total.
                imgView.rotateViewWithAngle(rotateAngle, rotateAngle + 90)
                rotateAngle += 90
                invalidateOptionsMenu()
            }

            R.id.menuEdit -> {
                val file = File(folderDetailList[viewPager.currentItem].path)
                openIntent(this, file, packageName)
            }
            R.id.menuSetAs -> {
                val file = File(folderDetailList[viewPager.currentItem].path)
                setAsIntent(this, file, packageName)
            }
            R.id.menuSave -> {
                val fileName = folderDetailList[viewPager.currentItem].name
                // The dialog is prefilled with the current name; only the positive button saves.
                DialogWithEdiText(this, fileName, "Enter File Name") { which, name ->
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        saveImage(name)
                }
            }
            R.id.menuShare -> {
                val filePath = folderDetailList[viewPager.currentItem].path
                shareIntent(this, filePath, packageName)
            }
            R.id.menuSideShow -> {
                // Choice index 0 to 4 becomes 1 to 5 seconds through it + 1; index 1 (2 Sec) is
                // preselected.
                val array = arrayOf("1 Sec", "2 Sec", "3 sec", "4 Sec", "5 Sec")
                SingleChoiceDialog(this, array, "", 1) {
                    slideShow = true
                    // A show already running stops, so only the new one advances the pages.
                    if (::handler.isInitialized) handler.removeCallbacks(runnable)
                    // Handler() binds to the calling thread's looper, here the main thread.
                    handler = Handler()
                    startSlideShow(it + 1)
                    hideSystemUI()
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveImage(fileName: String) {
        // The copy goes into the same folder as the current image. If that name already exists,
        // createNewFile returns false and the stream then overwrites the file.
        val bmpPath = File(folderDetailList[viewPager.currentItem].parentPath, fileName)
        // Bitmap of the current image with rotateAngle applied.
        val bmp = adapter.imageMap.getValue(viewPager.currentItem).getRotatedBitmap(rotateAngle)
        try {
            bmpPath.createNewFile()

            val ostream = FileOutputStream(bmpPath)
            // Always written as PNG, whatever extension the typed name has. PNG is lossless, so
            // the quality value has no effect. use closes the stream even if compress throws.
            ostream.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // A nonzero size counts as a successful write; after an IOException the file may be empty
        // and no record is added.
        if (bmpPath.getSize() > 0) {
            val name = bmpPath.name
            val modified = bmpPath.lastModified()
            val size = bmpPath.getSize()
            val dateAdded = bmpPath.lastModified()
            val parentPath = bmpPath.parentFile.path
            val filePath = bmpPath.path
            val details = FolderDetails(id = null, name = name,
                path = filePath, parentPath = parentPath, modified = dateAdded, taken = modified, size = size, type = AppConstants.TYPE_IMAGES, videoDuration = 0)

            // The database insert runs in the background while the list and pager update at once.
            Thread {

                ApplicationBootstrap.galleryDB.folderDetailsDao().insert(details)
            }.start()
            folderDetailList.add(details)
            adapter.notifyDataSetChanged()
            // The pager still shows the rotated view; resetting the angle and the menu refresh
            // below bring Share back.
            rotateAngle = 0f

        }
        invalidateOptionsMenu()
    }

    private fun showProperties() {
        // Details come from the file on disk, not from the stored record.
        val filePath = folderDetailList[viewPager.currentItem].path
        val file = File(filePath)
        val list = ArrayList<InfoData>()

        list.add(InfoData(getString(R.string.name), file.name))
        list.add(InfoData(getString(R.string.path), file.path))
        list.add(InfoData(getString(R.string.size), file.sizeInString()))
        list.add(InfoData(getString(R.string.lastmodified), AppConstants.getMyPrettyDate(file.lastModified())))
        InfoDialog(this, list, "Media Info")

    }


    private fun deleteFile() {

        OkCancelDialog(this, getString(R.string.deleteMessage, folderDetailList[viewPager.currentItem].name), "hg") {
            if (it == DialogInterface.BUTTON_POSITIVE) {
                // Reads the item again at confirm time, at the pager's current index.
                val media = folderDetailList[viewPager.currentItem]
                // The delete result is not checked; the list entry and database row are removed
                // either way.
                File(media.path).delete()
                folderDetailList.removeAt(viewPager.currentItem)
                Thread(Runnable {
                    ApplicationBootstrap.galleryDB.folderDetailsDao().deleteMedia(media)

                }).start()
                // The item that followed the deleted one now stands at the current index.
                viewPager.adapter!!.notifyDataSetChanged()
            }
        }


    }


    /**
     * time is in seconds: 3 gives a 3000 ms delay between pages.
     */
    private fun startSlideShow(time: Int) {
        runnable = object : Runnable {
            override fun run() {
                if (slideShow) {
                    // After the last page the show wraps back to the first.
                    if (viewPager.currentItem<viewPager.adapter!!.count-1) {

                        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                    }else
                    {
                        viewPager.setCurrentItem(0, true)
                    }
                    handler.postDelayed(this, (time * 1000).toLong())
                }
            }
        }
        // The first page change comes one full interval after the start.
        handler.postDelayed(runnable, (time * 1000).toLong())

    }


    override fun onPause() {
        super.onPause()
        // Removes any pending tick so the pager does not advance while paused; slideShow itself
        // stays true.
        if (::handler.isInitialized)
            handler.removeCallbacks(runnable)
    }


}
