/*
 * Shows a message dialog that the user cannot close as soon as it is constructed, and it stays
 * open until the owner calls dismiss.
 */
package com.brivefen.commons.dialogs

import android.app.Activity
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brivefen.commons.R

class ProgressDialog(activity: Activity, message: String) {
    var alertDialog: AlertDialog

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog, null)
        view.findViewById<TextView>(R.id.txtPleaseWait).text = message

        val builder = AlertDialog.Builder(activity).apply {
            setView(view)
            // Blocks back-press and outside taps, so dismiss is the only way to close it.
            setCancelable(false)
        }
        alertDialog = builder.create()
        alertDialog.show()
    }

    fun dismiss() {
        alertDialog.dismiss()
    }
}
