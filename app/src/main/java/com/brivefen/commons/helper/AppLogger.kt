/*
 * A thin wrapper that sends debug messages to the platform log.
 */
package com.brivefen.commons.helper

import android.util.Log

object AppLogger {
    fun debugLogs(tag: String, message: String) {
        Log.d(tag, message)
    }
}
