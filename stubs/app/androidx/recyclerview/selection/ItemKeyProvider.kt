// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry serves: the
// members the app calls. A long press selects the item under it, then taps toggle items.
package androidx.recyclerview.selection

import androidx.recyclerview.widget.RecyclerView

abstract class ItemKeyProvider<K>(scope: Int) {
    abstract fun getKey(position: Int): K?

    abstract fun getPosition(key: K): Int

    companion object {
        const val SCOPE_MAPPED = 0
        const val SCOPE_CACHED = 1
    }
}

/**
 * Keys are the adapter's stable ids.
 */
class StableIdKeyProvider(private val recyclerView: RecyclerView) : ItemKeyProvider<Long>(SCOPE_CACHED) {
    override fun getKey(position: Int): Long? = recyclerView.adapter?.getItemId(position)

    override fun getPosition(key: Long): Int =
        recyclerView.findViewHolderForItemId(key)?.layoutPosition ?: RecyclerView.NO_POSITION
}
