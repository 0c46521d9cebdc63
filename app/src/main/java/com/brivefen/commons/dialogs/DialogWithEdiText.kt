package com.brivefen.commons.dialogs

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brivefen.commons.R

/**
 * Asks for a text, starting from text; the callback gets the clicked button's platform constant
 * and the text as typed.
 */
class DialogWithEdiText(activity: AppCompatActivity, text: String, title: String,
                        val callback: (which: Int, text: String) -> Unit) : DialogInterface.OnClickListener {
    private val editText = EditText(activity).apply { setText(text) }

    init {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(editText)
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(R.string.cancel, this)
            .show()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback(which, editText.text.toString())
    }
}
