/*
 * Draws a 3x3 dot grid scaled to the view's size and records the dots a finger passes, each at
 * most once, in the order touched. Touch handling writes to the shared pattern list and the last
 * touch point, and onDraw reads both to stroke lines between chosen dots plus a trailing line to
 * the finger. On release, a non-empty pattern goes to the listener as a copied cell list and a
 * digit string. setDisplayMode only changes the line colour, while clearPattern resets both the
 * list and the mode.
 */
package brivefen.com.gallery.paternlock

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A 3x3 grid of dots. A drag joins the dots it passes; on release the listener gets the cells and
 * the pattern as the dots' numbers, 1 to 9 row by row.
 */
class MaterialLockView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    data class Cell(val row: Int, val column: Int) {
        /**
         * Numbering is row-major, so Cell(1, 2) is 1*3+2+1 = 6.
         */
        val number get() = row * 3 + column + 1
    }

    enum class DisplayMode { Correct, Animate, Wrong }

    open class OnPatternListener {
        open fun onPatternDetected(pattern: List<Cell>, SimplePattern: String) {}
    }

    private val pattern = ArrayList<Cell>()
    private var listener: OnPatternListener? = null
    private var displayMode = DisplayMode.Animate
    private var touchX = -1f
    private var touchY = -1f
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 8 * resources.displayMetrics.density }

    fun setOnPatternListener(listener: OnPatternListener) {
        this.listener = listener
    }

    fun setDisplayMode(mode: DisplayMode) {
        displayMode = mode
        invalidate()
    }

    fun clearPattern() {
        pattern.clear()
        displayMode = DisplayMode.Animate
        invalidate()
    }

    /**
     * Each axis is split into sixths, putting dot centres at 1/6, 3/6 and 5/6; for a 600-wide
     * view, column 2 sits at 500.
     */
    private fun centerX(column: Int) = width / 6f * (column * 2 + 1)
    private fun centerY(row: Int) = height / 6f * (row * 2 + 1)
    private fun radius() = Math.min(width, height) / 12f

    private fun cellAt(x: Float, y: Float): Cell? {
        for (row in 0..2) for (column in 0..2) {
            val dx = x - centerX(column)
            val dy = y - centerY(row)
            // Squared distances are compared, so no square root is needed; 2.25 is 1.5 squared, so
            // a touch counts within 1.5 radii of a centre.
            if (dx * dx + dy * dy <= radius() * radius() * 2.25f) return Cell(row, column)
        }
        return null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // A new press starts a fresh pattern, while moves only extend the current one.
                if (event.action == MotionEvent.ACTION_DOWN) clearPattern()
                cellAt(event.x, event.y)?.let { if (!pattern.contains(it)) pattern.add(it) }
                touchX = event.x
                touchY = event.y
            }
            MotionEvent.ACTION_UP -> {
                // A negative touchX tells onDraw to stop drawing the trailing line to the finger.
                touchX = -1f
                if (pattern.isNotEmpty()) {
                    listener?.onPatternDetected(ArrayList(pattern), pattern.joinToString("") { it.number.toString() })
                }
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        pathPaint.color = if (displayMode == DisplayMode.Wrong) Color.RED else Color.rgb(0, 150, 136)
        for (i in 1 until pattern.size) {
            canvas.drawLine(centerX(pattern[i - 1].column), centerY(pattern[i - 1].row),
                centerX(pattern[i].column), centerY(pattern[i].row), pathPaint)
        }
        if (pattern.isNotEmpty() && touchX >= 0) {
            canvas.drawLine(centerX(pattern.last().column), centerY(pattern.last().row), touchX, touchY, pathPaint)
        }
        for (row in 0..2) for (column in 0..2) {
            val paint = if (pattern.contains(Cell(row, column))) pathPaint else dotPaint
            canvas.drawCircle(centerX(column), centerY(row), radius() / 2, paint)
        }
    }
}
