/*
 * View, ImageView and Window helpers for visibility, icon fonts, rotation, pulling a bitmap out of
 * an image view and showing or hiding the system bars.
 */
package com.brivefen.commons.extentions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeVisible() {
    visibility = View.VISIBLE
}

/**
 * Shows text, an icon font's glyph, in the font from the given asset and in color.
 */
fun TextView.setFontWithColor(context: Context, text: String, fontAsset: String, color: Int) {
    typeface = Typeface.createFromAsset(context.assets, fontAsset)
    this.text = text
    setTextColor(color)
}

fun View.rotateViewWithAngle(fromAngle: Float, toAngle: Float) {
    rotation = fromAngle
    // The view jumps to fromAngle at once, then animates to toAngle over 300 ms.
    animate().rotation(toAngle).setDuration(300).start()
}

/**
 * The image the view shows, turned by angle degrees.
 */
fun ImageView.getRotatedBitmap(angle: Float): Bitmap {
    val bitmap = getBitmap(this)
    val matrix = Matrix()
    matrix.postRotate(angle)
    // Creating the bitmap through the matrix gives a new bitmap sized to the rotated bounds, and
    // filtering smooths angles that are not right angles.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

fun getBitmap(imageView: ImageView): Bitmap {
    val drawable = imageView.drawable
    // A bitmap drawable's own bitmap is returned as the same object, so drawing on it changes what
    // the view shows.
    if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
    // Drawables with no intrinsic size are drawn at the view's size, and at least 1 pixel, so
    // createBitmap never gets a zero dimension.
    val width = if (drawable != null && drawable.intrinsicWidth > 0) drawable.intrinsicWidth else imageView.width.coerceAtLeast(1)
    val height = if (drawable != null && drawable.intrinsicHeight > 0) drawable.intrinsicHeight else imageView.height.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    drawable?.let {
        it.setBounds(0, 0, width, height)
        it.draw(Canvas(bitmap))
    }
    return bitmap
}

/**
 * Hides the status and navigation bars until the user swipes them back.
 */
fun Window.FullScreen() {
    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE)
}

fun Window.showSystemUI() {
    // The layout flags are kept, so content stays laid out behind the bars when they return; only
    // the hiding flags are dropped.
    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
}
