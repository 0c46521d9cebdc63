/*
 * Main gallery screen that asks for storage permission and then loads image and video folder lists
 * on a worker thread. It reads them from the local database, or scans media when the database is
 * empty, sorts them by the saved sort preference and opens the photos tab. The bottom navigation
 * swaps fragments. A content observer is registered in onCreate and removed in onDestroy, and it
 * adds new media paths to the database. The worker thread sets imageFolders and videoFolders, and
 * the photos tab sets fragment, which update and refreshData later call.
 */
package brivefen.com.gallery

import android.Manifest
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.ixvenix.ApplicationBootstrap
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.runtimepermissions.PermissionCallBack
import com.runtimepermissions.PermissionsManager
import com.brivefen.commons.dialogs.ProgressDialog
import com.brivefen.commons.dialogs.RateUsDialog
import com.brivefen.commons.extentions.getRealPathFromURI

import kotlinx.android.synthetic.main.activity_main.*

import brivefen.com.gallery.database.Folders
import brivefen.com.gallery.datewise.DateWiseFragment
import brivefen.com.gallery.extensions.addPathToDB
import brivefen.com.gallery.home.HomeFragment
import brivefen.com.gallery.loaders.FileLoader
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.SingleChoiceDailogFragment
import brivefen.com.gallery.videos.VideoFragment
import brivefen.com.gallery.videos.VideoLoader

import unnamed.NewImageLoder

class MainActivity : AppCompatActivity(), SingleChoiceDailogFragment.InterfaceCommunicator, PermissionCallBack {
    override fun onDenied(list: ArrayList<String>) {

    }

    override fun onNeverAskPermissions(list: ArrayList<String>) {

    }

    /**
     * Work starts only when at least one permission came back granted. The dialog is created
     * before the thread starts, so the isInitialized checks later find it.
     */
    override fun onAccepted(list: ArrayList<String>) {
        if(!list.isEmpty()) {
            progressDialog = ProgressDialog(this, getString(R.string.loading_images))
            val runnable = Runnable {
                // These queries run on the worker thread.
                videoFolders = ApplicationBootstrap.galleryDB.foldersDao().getFolders(AppConstants.TYPE_VIDEOS) as ArrayList<Folders>
                imageFolders = ApplicationBootstrap.galleryDB.foldersDao().getFolders(AppConstants.TYPE_IMAGES) as ArrayList<Folders>

                // An empty database means the media has never been scanned yet
                if (imageFolders.isNotEmpty()) {
                    // Cached folders are shown first, then refreshData rescans and updates the
                    // list that is already on screen.
                    loadImagesVideos()
                    refreshData()
                }else{
                    loadFirstTime()
                }

            }
            // A plain thread keeps database queries and media scanning off the UI thread.
            val thread = Thread(runnable)
            thread.start()
        }
    }

    lateinit var fragment: HomeFragment
    lateinit var currentFragment: Fragment
    lateinit var progressDialog: ProgressDialog
    lateinit var imageFolders: ArrayList<Folders>
    lateinit var videoFolders: ArrayList<Folders>

    /**
     * Maps the dialog position to a stored sort code: position 0 saves 1, position 1 saves 3,
     * position 2 saves 2. Any other position leaves "st" as it was but still saves the order.
     * fragment must already hold a HomeFragment, which happens only after the photos tab has been
     * selected.
     */
    override fun update(pos: Int, order: Int) {
        when (pos) {
            0 -> AppSharedPreference.saveIntPreference("st", 1)
            1 -> AppSharedPreference.saveIntPreference("st", 3)
            2 -> AppSharedPreference.saveIntPreference("st", 2)
        }
        AppSharedPreference.saveIntPreference("ot", order)
        fragment.sortList()
    }

    /**
     * Only the photos tab assigns fragment, so after switching to videos or collections, fragment
     * still points to the last HomeFragment while currentFragment changes. Returning false for
     * unknown ids leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.nvPhotos -> {
                    supportActionBar!!.title = getString(R.string.photos)
                    fragment = HomeFragment()
                    currentFragment = fragment
                    loadFragment(fragment)
                    return true
                }
                R.id.nvVideos -> {
                    supportActionBar!!.title = getString(R.string.videos)
                    currentFragment = VideoFragment()
                    loadFragment(currentFragment)
                    return true
                }
                R.id.nvCollections -> {
                    supportActionBar!!.title = getString(R.string.collections)
                    currentFragment = DateWiseFragment()
                    loadFragment(currentFragment)
                    return true
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        // The observer is registered before permission is asked, and onAccepted runs only when the
        // permission manager reports a result.
        registerFileUpdateListener()
        val navigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        setSupportActionBar(findViewById(R.id.toolbar))
        PermissionsManager.askPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), this)
    }


    // Adds newly created media files to the gallery database
    private val observer = object : ContentObserver(null) {
        // Built with a null Handler, this is called on a binder thread rather than the main
        // thread. URIs that resolve to no path are ignored.
        override fun onChange(selfChange: Boolean, uri: Uri) {
            super.onChange(selfChange, uri)
            val realPathFromURI = getRealPathFromURI(uri)
            if (realPathFromURI != null) {
                addPathToDB(realPathFromURI)
            }
        }
    }

    private fun loadImagesVideos() {
        // 4 is the sort code used when no preference has been saved yet. Videos are sorted with
        // the same key as images.
        ImageLoader.getSortedFolders(imageFolders, AppSharedPreference.fetchIntPreference("st", 4))
        ImageLoader.getSortedFolders(videoFolders, AppSharedPreference.fetchIntPreference("st", 4))
        runOnUiThread {
            if (::progressDialog.isInitialized) {
                progressDialog.dismiss()
            }
            bottomNavigation.selectedItemId = R.id.nvPhotos
        }
            FileLoader.getRefreshedData(ApplicationBootstrap.galleryDB.folderDetailsDao().getAllMedia())
    }

    /**
     * Runs when the database has no image folders, so folders come straight from the media loaders
     * instead of stored rows.
     */
    private fun loadFirstTime(){
        imageFolders = NewImageLoder.getAllFolders()
        videoFolders = VideoLoader.getAllFolders()
        ImageLoader.getSortedFolders(imageFolders, AppSharedPreference.fetchIntPreference("st", 4))
        ImageLoader.getSortedFolders(videoFolders, AppSharedPreference.fetchIntPreference("st", 4))
        runOnUiThread {
            if (::progressDialog.isInitialized) {
                progressDialog.dismiss()
            }
            bottomNavigation.selectedItemId = R.id.nvPhotos
        }
        // Called after the UI update is posted, so the photos tab can appear while this scan is
        // still running on the worker thread.
        FileLoader.getFoldersToScan()
    }

    /**
     * Loader refreshes come first so the database queries below return the updated folders. They
     * are then re-sorted with the same key as on first load.
     */
    private fun refreshData(){
        FileLoader.getLatestFileFolders()
        FileLoader.getRefreshedData(ApplicationBootstrap.galleryDB.folderDetailsDao().getAllMedia())
        NewImageLoder.refreshFolder()
        VideoLoader.refreshFolders()
        videoFolders = ApplicationBootstrap.galleryDB.foldersDao().getFolders(AppConstants.TYPE_VIDEOS) as ArrayList<Folders>
        imageFolders = ApplicationBootstrap.galleryDB.foldersDao().getFolders(AppConstants.TYPE_IMAGES) as ArrayList<Folders>
        ImageLoader.getSortedFolders(imageFolders, AppSharedPreference.fetchIntPreference("st", 4))
        ImageLoader.getSortedFolders(videoFolders, AppSharedPreference.fetchIntPreference("st", 4))
        // Posted after the selection queued in loadImagesVideos, so by the time this runs, the
        // photos tab listener has already had its turn to set fragment.
        runOnUiThread {
            fragment.refresh()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        unregisterFileUpdateListener()
    }




    /**
     * Any exception from the transaction is printed and swallowed, so the container keeps its
     * previous fragment.
     */
    private fun loadFragment(fragment: Fragment) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, fragment)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }




    protected fun registerFileUpdateListener() {
        try {

            // notifyForDescendants is true, so changes to individual item URIs under each
            // collection also reach the observer. One observer serves both collections, so a
            // single unregister call removes both.
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)

        } catch (ignored: Exception) {

        }

    }

    protected fun unregisterFileUpdateListener() {
        try {
            contentResolver.unregisterContentObserver(observer)
        } catch (ignored: Exception) {

        }
    }

    override fun onBackPressed() {
        // The counter is stored in preferences, so it keeps counting across launches. It goes up
        // on every back press, including presses handled by the date-wise tab.
        val opncount = AppSharedPreference.fetchIntPreference("opencount", 0)
        AppSharedPreference.saveIntPreference("opencount", opncount + 1)
        // On the date-wise tab, back is passed to that fragment and the activity does not close.
        if (::currentFragment.isInitialized && currentFragment is DateWiseFragment) {
            (currentFragment as DateWiseFragment).OnBackPress()
        }
        else if (opncount == 3) {
            // Ask for a rating until the user has accepted once
            if (!AppSharedPreference.fetchBooleanPreference("rateus", false)) {
                // The check uses the value read before the increment: presses that read 0, 1 and 2
                // close normally, and the next one, reading 3, resets the counter to 0 and shows
                // the dialog.
                AppSharedPreference.saveIntPreference("opencount", 0)
                // In this branch the activity closes only through the dialog callback, after it
                // has recorded the rating flag.
                RateUsDialog(this, getString(R.string.rate_us_dilog), resources.getColor(R.color.colorAccent), R.mipmap.ic_launcher) {
                    AppSharedPreference.saveBooleanPreference("rateus", true)
                    super.onBackPressed() }
            } else
                super.onBackPressed()
        } else
            super.onBackPressed()
    }

}
