/*
 * Builds a keypad in code: four horizontal rows of three buttons, stacked vertically, with each
 * press forwarded to the one listener set through setListener. Digit keys report their value as an
 * Int. Delete reports through the listener's left auxiliary callback and OK through its right one.
 * Presses made before a listener is set are dropped.
 */
package brivefen.com.gallery.numberkeyboard

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

import brivefen.numberkeyboard.NumberKeyboardListener

/**
 * Keys 1 to 9, then delete, 0 and OK, reported to the listener.
 */
class NumberKeyboard(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var listener: NumberKeyboardListener? = null

    init {
        orientation = VERTICAL
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "Delete", "0", "OK")
        for (row in 0 until 4) {
            val line = LinearLayout(context)
            // Row r takes keys 3r to 3r+2, so the last row gets "Delete", "0" and "OK".
            for (key in keys.subList(row * 3, row * 3 + 3)) {
                val button = Button(context)
                button.text = key
                button.setOnClickListener {
                    when (key) {
                        "Delete" -> listener?.onLeftAuxButtonClicked()
                        "OK" -> listener?.onRightAuxButtonClicked()
                        else -> listener?.onNumberClicked(key.toInt())
                    }
                }
                // A zero width with weight 1 splits each row into three equal columns.
                line.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setListener(listener: NumberKeyboardListener) {
        this.listener = listener
    }
}
