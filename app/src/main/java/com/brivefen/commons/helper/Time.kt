/*
 * Formats a count of seconds as a clock string; 3725 gives "1:02:05".
 */
package com.brivefen.commons.helper

/**
 * 65 gives "01:05"; with an hour or more, "1:01:05".
 */
fun secToMinSec(seconds: Int): String {
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    val secs = seconds % 60
    return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, secs) else String.format("%02d:%02d", minutes, secs)
}
