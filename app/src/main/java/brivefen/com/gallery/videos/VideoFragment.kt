/*
 * Shows the activity's video folders in a DragSelectionRCV whose single MyGridLayoutManager serves
 * both layouts. Grid mode uses the stored "gs" span count, and list mode uses one column.
 * changeViewType reads "vt", sets the span, calls ImageLoader.getSortedFolders, then attaches a
 * fresh VideoAdapter on MainActivity.videoFolders, so the host must be a MainActivity. The
 * column-count methods step the span between 1 and 10, store it as "gs", then refresh the menu and
 * rebind the rows.
 */
package brivefen.com.gallery.videos

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.brivefen.commons.views.DragSelectionRCV
import com.brivefen.commons.views.MyGridLayoutManager

import brivefen.com.gallery.ImageLoader
import brivefen.com.gallery.MainActivity
import brivefen.com.gallery.R
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppSharedPreference

class VideoFragment : Fragment() {
    /**
     * Assigned only in changeViewType; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: VideoAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets this fragment add to the options menu, which changeViewType and columnCountChanged
        // later invalidate.
        setHasOptionsMenu(true)
        (activity as MainActivity).supportActionBar!!.title = getString(R.string.videos)
        requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).setHasFixedSize(true)
        // Must come before changeViewType, because both setup methods cast the existing layout
        // manager to MyGridLayoutManager.
        requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).layoutManager =
            MyGridLayoutManager(requireContext(), AppConstants.GRID_SPIN_COUNT)
        changeViewType()
    }

    fun changeViewType() {
        if (AppSharedPreference.fetchIntPreference("vt", 0) == 0) {
            setupGridLayoutManager()
        } else {
            setupListLayoutManager()
        }
        // A new adapter is attached so that VideoAdapter reads "vt" again and inflates the
        // matching row layout.
        requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).adapter = null
        // Called with the shared folder list and the "st" sort preference (default 4) before the
        // adapter is built on that same list.
        ImageLoader.getSortedFolders(
            (activity as MainActivity).videoFolders,
            AppSharedPreference.fetchIntPreference("st", 4)
        )
        adapter = VideoAdapter(
            (activity as MainActivity).videoFolders, activity as MainActivity
        )
        requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).adapter = adapter
        (activity as MainActivity).invalidateOptionsMenu()
    }

    private fun setupGridLayoutManager() {
        // Falls back to GRID_SPIN_COUNT when no span has been stored.
        val adjustedSpanCount: Int =
            AppSharedPreference.fetchIntPreference("gs", AppConstants.GRID_SPIN_COUNT)
        val layoutManager: MyGridLayoutManager =
            requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).layoutManager as MyGridLayoutManager
        // Only the span changes here; orientation is set by the list setup alone.
        layoutManager.spanCount = adjustedSpanCount
    }

    private fun setupListLayoutManager() {
        val adjustedSpanCount = 1
        val layoutManager: MyGridLayoutManager =
            requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).layoutManager as MyGridLayoutManager
        layoutManager.spanCount = adjustedSpanCount
        // With one span per row, the grid lays items out as a vertical list.
        layoutManager.orientation = MyGridLayoutManager.VERTICAL
    }

    private fun increaseColumnCount() {
        val layoutManager =
            requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).layoutManager as MyGridLayoutManager
        // Capped at 10 columns; for example, span 3 becomes 4 and 4 is stored as "gs", while at 10
        // nothing happens.
        if (layoutManager.spanCount < 10) {
            layoutManager.spanCount = (layoutManager.spanCount + 1)
            val spanCount = layoutManager.spanCount
            columnCountChanged()
            AppSharedPreference.saveIntPreference("gs", spanCount)
        }
    }

    private fun reduceColumnCount() {
        val layoutManager =
            requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).layoutManager as MyGridLayoutManager
        // Floored at 1 column; for example, span 2 becomes 1 and 1 is stored, which grid mode
        // later restores as a one-column grid.
        if (layoutManager.spanCount > 1) {
            layoutManager.spanCount = (layoutManager.spanCount - 1)
            val spanCount = layoutManager.spanCount
            columnCountChanged()
            AppSharedPreference.saveIntPreference("gs", spanCount)
        }
    }

    private fun columnCountChanged() {
        // activity!! requires the fragment to be attached; all rows are then rebound after the
        // span change.
        activity!!.invalidateOptionsMenu()
        requireView().findViewById<DragSelectionRCV>(R.id.rcvFolder).adapter?.notifyDataSetChanged()
    }
}
