/*
 * Forwards debug messages to the platform log under the given tag.
 */
package brivefen.com.gallery.utils

import android.util.Log

object AppLogger {
    fun deBug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
