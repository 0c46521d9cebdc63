/*
 * Shared constants and stateless helpers for a gallery. The constants cover media-type, sort-order
 * and intent-key values. The helpers compute a grid column count from the screen width, set an
 * icon font on a TextView, and turn millisecond durations and timestamps into display text.
 */
package brivefen.com.gallery.utils

import android.content.Context
import android.graphics.Typeface
import android.text.format.DateFormat
import android.util.Log
import android.widget.TextView

import com.ixvenix.ApplicationBootstrap

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object AppConstants {
    const val TYPE_DATE: Int = 0
    const val TYPE_GENERAL: Int = 1
    const val GRID_SPIN_COUNT: Int = 2
    const val GRID_SPIN_COUNT_DATE_WISE: Int = 4
    /**
     * Each media type is a distinct power of two, so each value occupies its own bit.
     */
    const val TYPE_IMAGES: Int = 1
    const val TYPE_VIDEOS: Int = 2
    const val TYPE_GIFS: Int = 4
    const val TYPE_RAWS: Int = 8
    const val TYPE_SVGS: Int = 16
    const val ACCENDING_ORDER: Int = 0
    const val DECNDING_ORDER: Int = 1
    const val IKEY_FILEPATH: String = "fie"
    const val IKEY_SELECTEDIMAGE: String = "se"
    const val IKEY_FOLDERPATH: String = "fp"
    const val IKEY_FOLDERNAME: String = "fn"
    const val ISFROM: String = "isfrom"
    const val ISFROM_FOLDERS: Int = 1
    const val ISFROM_FOLDER_DETAILS: Int = 0
    const val SORT_TYPE: String = "sortType"


    /**
     * Divides the screen width in dp by the column width and rounds to the nearest whole count.
     * For example, 1080 px at density 2.75 is about 392.7 dp, and with 120 dp columns 3.27 + 0.5
     * truncates to 3.
     */
    fun calculateNoOfColumns(context: Context, columnWidthDp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        return (screenWidthDp / columnWidthDp + 0.5).toInt()
    }

    /**
     * Applies the icomoon.ttf asset font and sets the text, so the given string renders as icon
     * glyphs. Any exception is only logged, and the same view is returned either way.
     */
    fun setFontStyle(textView: TextView, font: String): TextView {
        try {
            textView.typeface = Typeface.createFromAsset(
                ApplicationBootstrap.context.assets,
                "icomoon.ttf"
            )
            textView.text = font
        } catch (e: Exception) {
            Log.d("test==", "setFontStyle: $e")
        }

        return textView
    }

    /**
     * Splits the duration into zero-padded fields and drops the hour field when it is zero. For
     * example, 3,725,000 ms gives "01:02:05" and 65,000 ms gives "01:05".
     */
    fun formatTime(millis: Long): String {
        val totalSeconds = millis / 1000
        val totalMinutes = totalSeconds / 60
        val totalHours = totalMinutes / 60
        val seconds = totalSeconds % 60
        val minutes = totalMinutes % 60
        val hours = totalHours % 60
        var secondString = seconds.toString()
        var minuteString = minutes.toString()
        var hourString = hours.toString()
        if (seconds < 10) secondString = "0$seconds"
        if (minutes < 10) minuteString = "0$minutes"
        if (hours < 10) hourString = "0$hours"
        if (hours > 0)
            return "$hourString:$minuteString:$secondString"
        return "$minuteString:$secondString"
    }

    fun dateFromMillSeconds(currentDateTime: Long): String {
        return SimpleDateFormat("yyyy/MM/dd").format(Date(currentDateTime))
    }

    /**
     * Compares year, then month, then day of month against now. The same day gives "Today", and a
     * day number one lower in the same month gives "Yesterday". Other dates use a
     * weekday-day-month pattern, with the year added only outside the current year.
     */
    fun getMyPrettyDate(neededTimeMilis: Long): String {
        val todayDateCalendar = Calendar.getInstance()
        val neededDateCalendar = Calendar.getInstance()
        neededDateCalendar.timeInMillis = neededTimeMilis
        if (neededDateCalendar.get(Calendar.YEAR) == todayDateCalendar.get(Calendar.YEAR)) {
            if (neededDateCalendar.get(Calendar.MONTH) == todayDateCalendar.get(Calendar.MONTH)) {
                return if (todayDateCalendar.get(Calendar.DATE) == neededDateCalendar.get(Calendar.DATE))
                    "Today"
                else {
                    if (todayDateCalendar.get(Calendar.DATE) - neededDateCalendar.get(Calendar.DATE) == 1) {
                        "Yesterday"
                    } else {
                        DateFormat.format("EEE, dd MMM", neededDateCalendar).toString()
                    }
                }
            } else {
                return DateFormat.format("EEE, dd MMM", neededDateCalendar).toString()
            }
        } else {
            return DateFormat.format("EEE, dd MMM yyyy", neededDateCalendar).toString()
        }
    }
}
