/*
 * A FrameLayout holding a handle and a text bubble, both pinned to its end edge, that tracks an
 * attached RecyclerView. Scrolling the list moves the handle to match the scroll fraction.
 * Touching this view maps the touch height to an adapter position and scrolls the list there. When
 * a SectionIndexer is set, the bubble also shows that position's text. Touches do nothing to a
 * list until attachRecyclerView is called, and the bubble hides on release.
 */
package com.brivefen.commons.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A handle beside a list: dragging it scrolls the list, and a bubble shows the section text of
 * the position reached.
 */
class FastScroller(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface SectionIndexer {
        fun getSectionText(position: Int): CharSequence
    }

    private var recyclerView: RecyclerView? = null
    private var sectionIndexer: SectionIndexer? = null
    private val density = resources.displayMetrics.density
    val handle = View(context).apply {
        setBackgroundColor(Color.GRAY)
        layoutParams = LayoutParams((8 * density).toInt(), (48 * density).toInt(), Gravity.END)
    }
    val bubble = TextView(context).apply {
        setBackgroundColor(Color.DKGRAY)
        setTextColor(Color.WHITE)
        setPadding((8 * density).toInt(), (4 * density).toInt(), (8 * density).toInt(), (4 * density).toInt())
        visibility = View.GONE
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END).apply {
            rightMargin = (16 * density).toInt()
        }
    }

    init {
        // The bubble is added before the handle, so the handle draws above it.
        addView(bubble)
        addView(handle)
    }

    fun attachRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // While the bubble shows, a touch is placing the handle, so scroll callbacks leave
                // the handle alone.
                if (bubble.visibility == View.GONE) {
                    // The range is the scrollable distance; a list that fits on screen gives 0,
                    // and the handle stays put.
                    val range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent()
                    if (range > 0) moveHandle(rv.computeVerticalScrollOffset().toFloat() / range)
                }
            }
        })
    }

    fun setSectionIndexer(sectionIndexer: SectionIndexer) {
        this.sectionIndexer = sectionIndexer
    }

    private fun moveHandle(proportion: Float) {
        val free = height - handle.height
        handle.y = free * proportion
        // The bubble is centred on the handle, then clamped inside this view; coerceAtLeast keeps
        // the upper bound from going negative when the bubble is taller than the view.
        bubble.y = (handle.y + (handle.height - bubble.height) / 2f).coerceIn(0f, (height - bubble.height).coerceAtLeast(0).toFloat())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val list = recyclerView ?: return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val count = list.adapter?.itemCount ?: 0
                if (count == 0 || height == 0) return true
                val proportion = (event.y / height).coerceIn(0f, 1f)
                // Only the very bottom reaches the last item: with 100 items, a touch at half
                // height gives 0.5 * 99 = 49.5, truncated to 49.
                val position = (proportion * (count - 1)).toInt()
                list.scrollToPosition(position)
                sectionIndexer?.let {
                    bubble.text = it.getSectionText(position)
                    bubble.visibility = View.VISIBLE
                }
                moveHandle(proportion)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                bubble.visibility = View.GONE
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
