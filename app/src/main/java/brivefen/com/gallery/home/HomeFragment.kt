/*
 * Shows MainActivity's image folders in a RecyclerView and lets the options menu sort them, change
 * the column count, switch between grid and list, or open the camera. One grid layout manager
 * serves both views; list mode is a single vertical column. The choices are kept in
 * AppSharedPreference under "vt" (0 for grid, otherwise list), "gs" (grid column count) and "st"
 * (sort order). Each layout or sort change builds a new HomeAdapter over the activity's
 * imageFolders. onViewCreated must run before refresh, sortList or changeViewType, since they use
 * rcvFolder, and the host must be a MainActivity.
 */
package brivefen.com.gallery.home

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.brivefen.commons.dialogs.SingleChoiceDialog
import com.brivefen.commons.helper.AppLogger
import com.brivefen.commons.views.MyGridLayoutManager

import kotlinx.android.synthetic.main.fragment_home.*

import brivefen.com.gallery.ImageLoader
import brivefen.com.gallery.MainActivity
import brivefen.com.gallery.R
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.SingleChoiceDailogFragment

class HomeFragment : Fragment() {

    private lateinit var adapter: HomeAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Without this call the fragment never receives onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcvFolder.setHasFixedSize(true)
        // The layout manager is created only here; later code changes its span count and
        // orientation and casts it back to MyGridLayoutManager.
        rcvFolder.layoutManager = MyGridLayoutManager(context!!, AppConstants.GRID_SPIN_COUNT)
        changeViewType()
    }

    /**
     * Rebuilds the adapter from the activity's current imageFolders, and does nothing while the
     * fragment has no activity.
     */
    fun refresh() {
        if (activity != null) {
            AppLogger.debugLogs("Test===", "Refresh from home fragment")
            adapter = HomeAdapter((activity as MainActivity).imageFolders, activity as MainActivity)
            rcvFolder.adapter = adapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first keeps items the host already added from appearing twice.
        menu.clear()
        inflater.inflate(R.menu.home_menu, menu)
        menu.let {
            // The column buttons appear only in grid mode ("vt" is 0), because list mode fixes the
            // span at 1.
            if (AppSharedPreference.fetchIntPreference("vt", 0) == 0) {
                it.findItem(R.id.menuIncreaseCount).isVisible = true
                it.findItem(R.id.menuDecreaseCount).isVisible = true
            } else {
                it.findItem(R.id.menuIncreaseCount).isVisible = false
                it.findItem(R.id.menuDecreaseCount).isVisible = false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuSort -> {
                val sortFragment = SingleChoiceDailogFragment()
                val bundle = Bundle()
                bundle.putInt("isfrom", AppConstants.ISFROM_FOLDERS)
                sortFragment.arguments = bundle
                sortFragment.show(childFragmentManager, "sort")
            }
            R.id.menuIncreaseCount -> increaseColumnCount()
            R.id.menuDecreaseCount -> reduceColumnCount()
            R.id.menuCamera -> dispatchTakePictureIntent()
            R.id.menuViewBy -> viewTypeDailog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The Grid/List choice opens preselected with the stored "vt" value. The chosen index (0 grid,
     * 1 list) is saved, and the layout is rebuilt at once.
     */
    private fun viewTypeDailog() {
        SingleChoiceDialog(activity as MainActivity,
                arrayOf("Grid", "List"), "",
                AppSharedPreference.fetchIntPreference("vt", 0)) {
            AppSharedPreference.saveIntPreference("vt", it)
            changeViewType()
        }
    }

    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).also { takePictureIntent ->
            takePictureIntent.resolveActivity(activity!!.packageManager)?.also {
                startActivity(takePictureIntent)
            }
        }
    }

    /**
     * Sorts by the stored "st" order (default 1) and ignores the returned value. The adapter is
     * then rebuilt from the activity's imageFolders list.
     */
    fun sortList() {
        ImageLoader.getSortedFolders((activity as MainActivity).imageFolders, AppSharedPreference.fetchIntPreference("st", 1))
        rcvFolder.adapter = null
        adapter = HomeAdapter((activity as MainActivity).imageFolders,
                activity as MainActivity)
        rcvFolder.adapter = adapter
    }

    /**
     * Adds one column up to a maximum of 10. For example, 3 becomes 4, and 4 is saved as "gs" for
     * setupGridLayoutManager to read later.
     */
    private fun increaseColumnCount() {
        if ((rcvFolder.layoutManager as MyGridLayoutManager).spanCount < 10) {
            (rcvFolder.layoutManager as MyGridLayoutManager).spanCount += 1
            val spanCount = (rcvFolder.layoutManager as MyGridLayoutManager).spanCount
            columnCountChanged()
            AppSharedPreference.saveIntPreference("gs", spanCount)
        }
    }

    /**
     * Removes one column but never goes below 1. For example, 2 becomes 1, while 1 stays 1.
     */
    private fun reduceColumnCount() {
        if ((rcvFolder.layoutManager as MyGridLayoutManager).spanCount > 1) {
            (rcvFolder.layoutManager as MyGridLayoutManager).spanCount -= 1
            val spanCount = (rcvFolder.layoutManager as MyGridLayoutManager).spanCount
            columnCountChanged()
            AppSharedPreference.saveIntPreference("gs", spanCount)
        }
    }

    /**
     * Invalidating the menu reruns onCreateOptionsMenu, and notifyDataSetChanged rebinds the items
     * to the new column width.
     */
    private fun columnCountChanged() {
        activity!!.invalidateOptionsMenu()
        rcvFolder.adapter?.notifyDataSetChanged()
    }

    /**
     * Applies the stored view type and then attaches a new adapter so the items rebind for that
     * layout. The menu is refreshed so the column buttons match the mode.
     */
    fun changeViewType() {
        if (AppSharedPreference.fetchIntPreference("vt", 0) == 0) setupGridLayoutManager() else setupListLayoutManager()
        rcvFolder.adapter = null
        adapter = HomeAdapter((activity as MainActivity).imageFolders, activity as MainActivity)
        rcvFolder.adapter = adapter
        (activity as MainActivity).invalidateOptionsMenu()
    }

    /**
     * Uses AppConstants.GRID_SPIN_COUNT when no column count has been saved.
     */
    private fun setupGridLayoutManager() {
        (rcvFolder.layoutManager as MyGridLayoutManager).spanCount = AppSharedPreference.fetchIntPreference("gs", AppConstants.GRID_SPIN_COUNT)
    }

    /**
     * One vertical column gives a list view without changing the layout manager type.
     */
    private fun setupListLayoutManager() {
        (rcvFolder.layoutManager as MyGridLayoutManager).spanCount = 1
        (rcvFolder.layoutManager as MyGridLayoutManager).orientation = RecyclerView.VERTICAL
    }
}
