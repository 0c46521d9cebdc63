/*
 * Shows FileLoader.list in a grid where date headers fill a whole row and other items take one
 * cell, with a fast scroller that indexes through the adapter. A SelectionTracker keyed by adapter
 * item ids handles multi-select and is shared with the adapter; its observer updates the action
 * bar title and asks for the menu to be rebuilt. onPrepareOptionsMenu then shows share alone while
 * anything is selected, and the column and about items otherwise. The column count is read from
 * and saved to the "dw" preference. setupTracker must have run before sharing or OnBackPress reads
 * tracker.
 */
package brivefen.com.gallery.datewise

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivefen.commons.extentions.lauchAboutUs
import com.brivefen.commons.extentions.shareMultipleImagesIntent
import com.brivefen.commons.views.FastScroller
import com.brivefen.commons.views.MyGridLayoutManager
import kotlinx.android.synthetic.main.fragment_date_wise.view.*
import brivefen.com.gallery.MainActivity
import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.datewise.pojo.ListItem
import brivefen.com.gallery.extensions.version
import brivefen.com.gallery.loaders.FileLoader
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppLogger
import brivefen.com.gallery.utils.AppSharedPreference

class DateWiseFragment : Fragment() {

    /**
     * Assigned in setupTracker during onViewCreated and also handed to the adapter, so fragment
     * and adapter read one selection.
     */
    private lateinit var tracker: SelectionTracker<Long>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_date_wise,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        view.findViewById<RecyclerView>(R.id.rcvFolderNew).setHasFixedSize(true)

        (activity as MainActivity).supportActionBar!!.setTitle(getString(R.string.collections))
        // The span count comes from the "dw" preference, the same key the column menu items write,
        // falling back to GRID_SPIN_COUNT_DATE_WISE when nothing is saved.
        view.rcvFolderNew.layoutManager = MyGridLayoutManager(context!!, AppSharedPreference.fetchIntPreference("dw", AppConstants.GRID_SPIN_COUNT_DATE_WISE))
        val layoutManager: MyGridLayoutManager = view.rcvFolderNew.layoutManager as MyGridLayoutManager
        requireView().findViewById<FastScroller>(R.id.fast)
            .attachRecyclerView(requireView().findViewById(R.id.rcvFolderNew))
        val dateAdapter = DateWiseAdapter(
            FileLoader.list, (activity as MainActivity)
        )
        // The adapter doubles as the section indexer, so the scroller's section labels come from
        // the same list the grid shows.
        requireView().findViewById<FastScroller>(R.id.fast)
            .setSectionIndexer(dateAdapter)
        // view type 0 spans the whole row, type 1 takes one cell
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // spanCount is read on every call, so after a column change headers still fill the
            // row: with 4 columns a date header gets 4 and an image gets 1; any other view type
            // gets 3.
            override fun getSpanSize(position: Int): Int {
                return when (dateAdapter.getItemViewType(position)) {
                    AppConstants.TYPE_DATE -> layoutManager.spanCount
                    AppConstants.TYPE_GENERAL -> 1
                    else -> 3
                }
            }
        }
        requireView().rcvFolderNew.layoutManager = layoutManager
        requireView().rcvFolderNew.adapter = dateAdapter
        // The tracker is built after the adapter is attached because its key provider asks
        // recyclerView.adapter for item ids.
        setupTracker(dateAdapter)
    }


    private fun setupTracker(mAdapter: DateWiseAdapter) {
        // Long storage lets the selected ids be kept in a Bundle under "mySelection"; the
        // predicate allows any key, so which items can start a selection is decided by
        // MyItemDetailsLookup.
        tracker = SelectionTracker.Builder(
                "mySelection",
                requireView().rcvFolderNew,
                MyItemKeyProvider(requireView().rcvFolderNew),
                MyItemDetailsLookup(requireView().rcvFolderNew), StorageStrategy.createLongStorage()
            ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
        tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                val nItems = tracker.selection.size()
                // Menu visibility only depends on empty versus non-empty, so the menu is rebuilt
                // only when the count becomes 1 or 0; going from 2 to 3 just updates the title.
                if (nItems != 0) {
                    if (nItems == 1) {
                        activity!!.invalidateOptionsMenu()
                    }
                    (activity as MainActivity).supportActionBar!!.setTitle(getString(R.string.selected, nItems.toString()))
                } else {
                    activity!!.invalidateOptionsMenu()
                    (activity as MainActivity).supportActionBar!!.setTitle(getString(R.string.collections))
                }
            }
        }
        )
        mAdapter.tracker = tracker
    }

    /**
     * Keys are adapter item ids; getPosition only finds holders the RecyclerView currently has and
     * returns NO_POSITION for any other key.
     */
    class MyItemKeyProvider(private val recyclerView: RecyclerView) : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
        override fun getPosition(key: Long): Int {
            val holder = recyclerView.findViewHolderForItemId(key)
            return holder?.layoutPosition ?: RecyclerView.NO_POSITION
        }

        override fun getKey(position: Int): Long? {
            return recyclerView.adapter?.getItemId(position)
        }
    }

    class MyItemDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {
        /**
         * Only ContentView holders report details, so a touch on a date header or on empty space
         * yields null and selects nothing; any exception is printed and also treated as no item.
         */
        override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
            var itemDetails: ItemDetails<Long>?
            try{
                val view = recyclerView.findChildViewUnder(event.x, event.y)
                if (view != null) {
                    val viewHolder: RecyclerView.ViewHolder = recyclerView.getChildViewHolder(view)
                    itemDetails = if (viewHolder is DateWiseAdapter.ContentView) {
                        viewHolder.getItemDetails()
                    } else null
                    return itemDetails
                }
            }catch (ex: Exception){
                ex.printStackTrace()
            }
            return null

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is cleared before inflating so items added earlier are not shown twice.
        menu.clear()
        inflater.inflate(R.menu.datewise_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuAboutUs -> {
                activity!!.lauchAboutUs(
                    R.mipmap.ic_launcher, getString(R.string.app_name), activity!!.packageName,
                    activity!!.version()
                )
            }
            R.id.menuShare -> {
                val arr = ArrayList<String>()
                for (item in tracker.selection) {
                    // Selection keys are turned into ints and used as indexes into
                    // FileLoader.list, so each selected key must be that item's position in
                    // the list.
                    AppLogger.deBug("Test====", "Image path == ${FileLoader.list[item.toInt()]}")
                    val currentItem: ListItem = FileLoader.list[item.toInt()]
                    // Date headers are skipped; every other entry is cast to FolderDetails to get
                    // the file path that is shared.
                    if (currentItem.getListItemType()  != AppConstants.TYPE_DATE) {
                        arr.add((FileLoader.list[item.toInt()] as FolderDetails).path)
                    }
                }
                activity!!.shareMultipleImagesIntent(arr, activity!!.packageName)
                // Clearing the selection fires the observer, which restores the collections title
                // and rebuilds the menu.
                tracker.clearSelection()
            }
            R.id.menuIncreaseCount -> increaseColumnCount()
            R.id.menuDecreaseCount -> reduceColumnCount()
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        // The menu can be prepared before onViewCreated has built the tracker, so nothing is
        // changed until it exists.
        if (::tracker.isInitialized) {
            if (tracker.selection.size() == 0) {
                menu.findItem(R.id.menuShare).isVisible = false
                menu.findItem(R.id.menuIncreaseCount).isVisible = true
                menu.findItem(R.id.menuDecreaseCount).isVisible = true
                menu.findItem(R.id.menuAboutUs).isVisible = true
            } else {
                menu.findItem(R.id.menuShare).isVisible = true
                menu.findItem(R.id.menuIncreaseCount).isVisible = false
                menu.findItem(R.id.menuDecreaseCount).isVisible = false
                menu.findItem(R.id.menuAboutUs).isVisible = false
            }
        }
        super.onPrepareOptionsMenu(menu)
    }


    private fun increaseColumnCount() {
        val layoutManager: MyGridLayoutManager = requireView().rcvFolderNew.layoutManager as MyGridLayoutManager
        // Columns stay within 1 to 10: at 10 this does nothing and saves nothing, and
        // reduceColumnCount likewise stops at 1.
        if (layoutManager.spanCount < 10) {
            layoutManager.spanCount +=
                1
            columnCountChanged()
            // Saved after the change so the next onViewCreated starts with this column count.
            AppSharedPreference.saveIntPreference("dw",layoutManager.spanCount)
        }
    }

    private fun reduceColumnCount() {
        val layoutManager: MyGridLayoutManager = requireView().rcvFolderNew.layoutManager as MyGridLayoutManager
        if (layoutManager.spanCount > 1) {
            layoutManager.spanCount -=
                1
            columnCountChanged()
            AppSharedPreference.saveIntPreference("dw",layoutManager.spanCount)
        }
    }

    /**
     * Rebinding every item lets cells take the new width after spanCount changes.
     */
    private fun columnCountChanged() {
        activity!!.invalidateOptionsMenu()
        requireView().rcvFolderNew.adapter?.notifyDataSetChanged()
    }

    /**
     * A back press first clears an active selection; only with nothing selected does it finish the
     * activity.
     */
    fun OnBackPress() {
        if (tracker.selection.size() != 0) {
            tracker.clearSelection()
        } else {
            activity!!.finish()
        }
    }
}
