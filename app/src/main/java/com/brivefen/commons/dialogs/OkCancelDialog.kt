/*
 * Asks a two-button question and shows the dialog as soon as it is constructed, with this object
 * acting as the click listener for both buttons.
 */
package com.brivefen.commons.dialogs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brivefen.commons.R

class OkCancelDialog(val activity: AppCompatActivity,
                     message: String,
                     title: String,
                     positiveButtonText: String = activity.getString(R.string.ok),
                     negativeButtonText: String = activity.getString(R.string.cancel),
                     val callback: (type: Int) -> Unit) : DialogInterface.OnClickListener {

    init {
        val builder = AlertDialog.Builder(activity)
        builder.setPositiveButton(positiveButtonText, this)
                .setNegativeButton(negativeButtonText, this)
                .setMessage(message)
                .setTitle(title)
                .create().show()
    }

    /**
     * Both buttons end here. which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE and is
     * passed to the callback unchanged after the dialog is dismissed. A back-press cancel never
     * reaches this method, so the callback is not called then.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
        callback(which)
    }
}
