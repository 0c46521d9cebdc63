/*
 * A GridLayoutManager subclass whose only addition is a VERTICAL constant equal to RecyclerView's
 * vertical orientation.
 */
package com.brivefen.commons.views

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MyGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    companion object {
        const val VERTICAL = RecyclerView.VERTICAL
    }
}
