/*
 * Shows a rating prompt tinted with the given colour and icon. It has a rate button aimed at this
 * app's store page, a feedback button that only thanks the user with a toast, and a cancel view.
 * The rate and feedback paths close the dialog and then call callback. Cancel closes it without
 * calling back.
 */
package com.brivefen.commons.dialogs

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brivefen.commons.R
import com.brivefen.commons.extentions.launchViewIntent
import com.brivefen.commons.extentions.setFontWithColor
import com.brivefen.commons.extentions.toast

class RateUsDialog(val activity: AppCompatActivity, val message: String, val color: Int,
                   val icon: Int, val callback: () -> Unit) {
    /**
     * Assigned at the end of init. The click listeners read it only when tapped, which happens
     * after the dialog is shown, so it is set by then.
     */
    lateinit var alertDialog: AlertDialog
    val view: View = LayoutInflater.from(activity).inflate(R.layout.rate_us, null)

    init {
        view.findViewById<ImageView>(R.id.img).setImageResource(icon)
        view.findViewById<RelativeLayout>(R.id.header).setBackgroundColor(color)
        view.findViewById<Button>(R.id.rateus).setTextColor(color)

        view.findViewById<TextView>(R.id.txtMessage).text = message

        view.findViewById<TextView>(R.id.imgCancel).apply {
            setOnClickListener {
                alertDialog.dismiss()
            }
        }

        view.findViewById<Button>(R.id.rateus).apply {
            setOnClickListener {
                // The market URL is built from this app's own package name, and the dialog is
                // closed before calling back.
                activity.launchViewIntent("market://details?id=${activity.packageName}")
                alertDialog.dismiss()
                callback()
            }
        }

        view.findViewById<Button>(R.id.feedback).apply {
            setOnClickListener {
                alertDialog.dismiss()
                activity.toast(activity.getString(R.string.thanks_for_feedback))
                callback()
            }
        }

        view.findViewById<TextView>(R.id.imgCancel).setFontWithColor(activity, activity.getString(R.string.f_clear), "icomoon_common.ttf", activity.resources.getColor(R.color.md_grey_white))

        alertDialog = AlertDialog.Builder(activity).setView(view).create()
        alertDialog.show()
    }
}
