// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry serves: the
// members the app calls. A long press selects the item under it, then taps toggle items.
package androidx.recyclerview.selection

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class Selection<K> : Iterable<K> {
    internal val keys = LinkedHashSet<K>()

    fun size() = keys.size

    fun isEmpty() = keys.isEmpty()

    fun contains(key: K) = keys.contains(key)

    override fun iterator(): Iterator<K> = keys.toList().iterator()
}

class SelectionTracker<K> private constructor(
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val detailsLookup: ItemDetailsLookup<K>,
    private val predicate: SelectionPredicate<K>
) {
    val selection = Selection<K>()
    private val observers = ArrayList<SelectionObserver<K>>()

    abstract class SelectionObserver<K> {
        open fun onSelectionChanged() {}
    }

    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
    }

    /**
     * This stub ignores the selectionId and storage arguments, so no selection is saved to or
     * restored from instance state. The library keeps the selection there through the
     * StorageStrategy under that id.
     */
    class Builder<K>(
        selectionId: String,
        private val recyclerView: RecyclerView,
        private val keyProvider: ItemKeyProvider<K>,
        private val detailsLookup: ItemDetailsLookup<K>,
        storage: StorageStrategy<K>
    ) {
        private var predicate: SelectionPredicate<K> = SelectionPredicates.createSelectAnything()

        fun withSelectionPredicate(predicate: SelectionPredicate<K>): Builder<K> {
            this.predicate = predicate
            return this
        }

        fun build(): SelectionTracker<K> = SelectionTracker(recyclerView, keyProvider, detailsLookup, predicate).also { it.attach() }
    }

    fun addObserver(observer: SelectionObserver<K>) {
        observers.add(observer)
    }

    fun isSelected(key: K?) = key != null && selection.contains(key)

    fun clearSelection(): Boolean {
        if (selection.isEmpty()) return false
        val keys = selection.keys.toList()
        selection.keys.clear()
        keys.forEach { changed(it) }
        return true
    }

    private fun setSelected(key: K, selected: Boolean) {
        if (selection.contains(key) == selected || !predicate.canSetStateForKey(key, selected)) return
        if (selected) selection.keys.add(key) else selection.keys.remove(key)
        changed(key)
    }

    private fun changed(key: K) {
        val position = keyProvider.getPosition(key)
        if (position == RecyclerView.NO_POSITION) recyclerView.adapter?.notifyDataSetChanged()
        else recyclerView.adapter?.notifyItemChanged(position)
        observers.forEach { it.onSelectionChanged() }
    }

    private fun keyUnder(e: MotionEvent): K? = detailsLookup.getItemDetails(e)?.getSelectionKey()

    private fun attach() {
        var consuming = false
        val gestures = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            // A long press here selects only the pressed item. In the library, dragging on after a
            // long press also extends the selection over the items passed.
            override fun onLongPress(e: MotionEvent) {
                keyUnder(e)?.let {
                    consuming = true
                    setSelected(it, true)
                }
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (!selection.isEmpty()) keyUnder(e)?.let { setSelected(it, !selection.contains(it)) }
                return true
            }
        })
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.actionMasked == MotionEvent.ACTION_DOWN) consuming = !selection.isEmpty()
                gestures.onTouchEvent(e)
                return consuming
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                gestures.onTouchEvent(e)
            }
        })
    }
}
