/*
 * A plain RecyclerView subclass that adds no behaviour of its own.
 */
package com.brivefen.commons.views

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class DragSelectionRCV(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs)
