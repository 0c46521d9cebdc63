/*
 * Shows a read-only list of title and description pairs: InfoDialog stacks them in a vertical
 * LinearLayout through addViewsToParent and shows the dialog as soon as it is constructed. Its OK
 * button has no listener, so it only closes the dialog.
 */
package com.brivefen.commons.dialogs

import android.app.Activity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brivefen.commons.R

/**
 * Inflates one about_row per entry and appends it in list order, so the rows appear as listed; an
 * empty list adds no rows.
 */
fun addViewsToParent(list: ArrayList<InfoData>, view: LinearLayout, activity: Activity) {
    for (data in list) {
        val childView = LayoutInflater.from(activity).inflate(R.layout.about_row, null)
        childView.findViewById<TextView>(R.id.txtTitle).text = data.title
        childView.findViewById<TextView>(R.id.txtDesc).text = data.description
        view.addView(childView)
    }
}

data class InfoData(val title: String, val description: String)

/**
 * Shows each entry as a title and description row, with an OK button.
 */
class InfoDialog(activity: Activity, list: ArrayList<InfoData>, title: String) {
    init {
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        addViewsToParent(list, layout, activity)
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(layout)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
