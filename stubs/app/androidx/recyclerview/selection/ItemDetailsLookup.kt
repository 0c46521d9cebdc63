// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry serves: the
// members the app calls. A long press selects the item under it, then taps toggle items.
package androidx.recyclerview.selection

import android.view.MotionEvent

abstract class ItemDetailsLookup<K> {
    abstract fun getItemDetails(e: MotionEvent): ItemDetails<K>?

    abstract class ItemDetails<K> {
        abstract fun getPosition(): Int

        abstract fun getSelectionKey(): K?
    }
}
