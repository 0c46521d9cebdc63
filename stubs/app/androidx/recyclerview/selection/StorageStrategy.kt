// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry serves: the
// members the app calls. A long press selects the item under it, then taps toggle items.
package androidx.recyclerview.selection

class StorageStrategy<K> private constructor() {
    companion object {
        @JvmStatic
        fun createLongStorage(): StorageStrategy<Long> = StorageStrategy()
    }
}

object SelectionPredicates {
    @JvmStatic
    fun <K> createSelectAnything(): SelectionTracker.SelectionPredicate<K> = object : SelectionTracker.SelectionPredicate<K>() {
        override fun canSetStateForKey(key: K, nextState: Boolean) = true
    }
}
