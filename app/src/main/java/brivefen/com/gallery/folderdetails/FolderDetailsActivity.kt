/*
 * Shows the images stored in the database for one folder, whose path comes in the "fp" extra, as a
 * grid or a one-column list, with multi-selection for sharing and a sort dialog. onCreate loads
 * and sorts the rows on a background thread, then on the UI thread sets the layout and builds the
 * adapter, and only then the selection tracker. Because the tracker is created late, menu, back
 * and home handling check that it exists first. Selection keys are read as positions in data, and
 * the sort dialog reports back through update.
 */
package brivefen.com.gallery.folderdetails

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.RecyclerView
import com.ixvenix.ApplicationBootstrap
import com.brivefen.commons.extentions.shareMultipleImagesIntent
import com.brivefen.commons.views.MyGridLayoutManager
import kotlinx.android.synthetic.main.activity_folder_details.*
import brivefen.com.gallery.ImageLoader
import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppLogger
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.SingleChoiceDailogFragment
import java.io.File

class FolderDetailsActivity : AppCompatActivity(), SingleChoiceDailogFragment.InterfaceCommunicator {


    lateinit var data: ArrayList<FolderDetails>
    lateinit var adapter: FolderDetailsAdapter
    lateinit var tracker: SelectionTracker<Long>
    lateinit var parentFile: File
    /**
     * The sort dialog calls this: list positions 0, 1 and 2 are stored as sort keys 1, 3 and 2
     * under "stfd", so picking the second entry saves 3; any other position leaves the stored key
     * unchanged.
     */
    override fun update(pos: Int, order: Int) {
        when (pos) {
            0 -> AppSharedPreference.saveIntPreference("stfd", 1)
            1 -> AppSharedPreference.saveIntPreference("stfd", 3)
            2 -> AppSharedPreference.saveIntPreference("stfd", 2)
        }
        // The chosen order is saved under "otfd", but only the "stfd" key is passed to the sort
        // call below, and every row is redrawn afterwards.
        AppSharedPreference.saveIntPreference("otfd", order)
        ImageLoader.getSortedFolderDetails(data, AppSharedPreference.fetchIntPreference("stfd", 4))
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder_details)
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)

        // "fn" may be null here, but it is forced non-null when the adapter is built; if "fp" is
        // missing, onCreate throws.
        val parentName = intent.getStringExtra("fn")
        val parentPath = intent.getStringExtra("fp")!!
        parentFile = File(parentPath)
        supportActionBar!!.title = parentFile.name
        rcvFolder.setHasFixedSize(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        rcvFolder.layoutManager = MyGridLayoutManager(this, AppConstants.GRID_SPIN_COUNT)

        // data is assigned on this thread, so neither data nor adapter should be touched until the
        // runOnUiThread block has run.
        Thread(Runnable {
            data = ApplicationBootstrap.galleryDB.folderDetailsDao()
                .getMediaFromPath(parentPath, AppConstants.TYPE_IMAGES) as ArrayList<FolderDetails>
            ImageLoader.getSortedFolderDetails(data, AppSharedPreference.fetchIntPreference("stfd", 4))
            // The folder's thumbnail becomes the first item after sorting, and its count the list
            // size; a folder with no stored media keeps its row as it is.
            if (data.isNotEmpty()) ApplicationBootstrap.galleryDB.foldersDao()
                .updateThumb(parentPath, data[0].path, data.size)
            runOnUiThread {
                changeViewType()
                adapter = FolderDetailsAdapter(data, this, parentName!!)
                rcvFolder.adapter = adapter
                // The tracker is only built here, after the adapter exists, so it stays
                // uninitialized until loading finishes.
                setupTracker(adapter)


            }
        }).start()


    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.folder_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * With nothing selected, sort shows and share hides; with any selection it is the reverse.
     * Before the tracker exists, the menu resource's own visibility stands.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (::tracker.isInitialized) {
            if (tracker.selection.size() == 0) {
                menu!!.findItem(R.id.menuShare).isVisible = false
                menu.findItem(R.id.menuSort).isVisible = true
            } else {
                menu!!.findItem(R.id.menuShare).isVisible = true
                menu.findItem(R.id.menuSort).isVisible = false
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // Up first clears an active selection; only a press with nothing selected closes the
            // screen, and onBackPressed follows the same rule.
            android.R.id.home -> {
                if (::tracker.isInitialized && tracker.selection.size() != 0) tracker.clearSelection()
                else
                    finish()
            }
            R.id.menuShare -> {
                val list = ArrayList<String>()
                // Each selected key is used as an index into data, so keys must match list
                // positions.
                for (id in tracker.selection) {
                    AppLogger.deBug("Test====", "Image path == " + data[id.toInt()])
                    list.add(data[id.toInt()].path)
                }
                shareMultipleImagesIntent(list, packageName)
                tracker.clearSelection()
            }
            R.id.menuSort -> {
                val singleChoiceDailogFragment = SingleChoiceDailogFragment()
                val bundle = Bundle()
                // "isfrom" tells the dialog which screen opened it, and its choice comes back
                // through update.
                bundle.putInt("isfrom", AppConstants.ISFROM_FOLDER_DETAILS)
                singleChoiceDailogFragment.arguments = bundle
                singleChoiceDailogFragment.show(supportFragmentManager, "sort")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun changeViewType() {
        // "vt" 0 means a grid with the "gs" span count, which defaults to GRID_SPIN_COUNT; any
        // other value gives a one-column vertical list on the same layout manager.
        val vt = AppSharedPreference.fetchIntPreference("vt", 0)
        if (vt == 0)
            setupGridLayoutManager()
        else
            setupListLayoutManager()
    }

    private fun setupGridLayoutManager() {
        (rcvFolder.layoutManager as MyGridLayoutManager).setSpanCount(
            AppSharedPreference.fetchIntPreference("gs", AppConstants.GRID_SPIN_COUNT)
        )
    }

    private fun setupListLayoutManager() {
        (rcvFolder.layoutManager as MyGridLayoutManager).apply {
            spanCount = 1
            orientation = RecyclerView.VERTICAL
        }
    }

    fun setupTracker(adapter: FolderDetailsAdapter) {
        // Keys come from StableIdKeyProvider, which relies on the adapter reporting stable ids;
        // they are kept as longs and any item may be selected.
        tracker = SelectionTracker.Builder<Long>(
            "mySelection",
            rcvFolder,
            StableIdKeyProvider(rcvFolder),
            MyItemDetailsLookup(rcvFolder),
            StorageStrategy.createLongStorage()
        )
            .withSelectionPredicate(SelectionPredicates.createSelectAnything())

            .build()


        tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                val nItems = tracker.selection.size()
                // The menu is only invalidated when the count reaches 0 or 1, the points where
                // share and sort swap; for example, selecting a third item only sets the title
                // from R.string.selected with "3".
                if (nItems == 0) {
                    this@FolderDetailsActivity.invalidateOptionsMenu()
                    supportActionBar!!.title = parentFile.name
                } else {
                    if (nItems == 1) {
                        this@FolderDetailsActivity.invalidateOptionsMenu()
                    }
                    supportActionBar!!.title =
                        getString(R.string.selected, nItems.toString())
                }
            }

        })
        adapter.tracker = tracker
    }

    override fun onBackPressed() {
        if (::tracker.isInitialized && tracker.selection.size() != 0) tracker.clearSelection()
        else
            super.onBackPressed()
    }

    class MyItemDetailsLookup(private val recyclerView: RecyclerView) :
        ItemDetailsLookup<Long>() {
        /**
         * Maps a touch to the item under it; a touch over no child returns null, and every child
         * holder is cast to FolderDetialsHolder.
         */
        override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
            val view = recyclerView.findChildViewUnder(event.x, event.y)
            if (view != null) {
                return (recyclerView.getChildViewHolder(view) as FolderDetailsAdapter.FolderDetialsHolder).getItemDetails()
            }
            return null
        }
    }

}
