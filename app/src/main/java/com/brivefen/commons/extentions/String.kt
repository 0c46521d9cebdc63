/*
 * Path string helpers that split on the last slash, match extensions case-insensitively and read a
 * video's duration.
 */
package com.brivefen.commons.extentions

import android.media.MediaMetadataRetriever
import com.brivefen.commons.videoExtensions

fun String.getFilenameFromPath() = substring(lastIndexOf("/") + 1)

/**
 * A path without a slash gives an empty parent, because the index is clamped to 0.
 */
fun String.getParentPath() = substring(0, lastIndexOf("/").coerceAtLeast(0))

fun String.isGif() = endsWith(".gif", true)

fun String.isVideoFast() = videoExtensions.any { endsWith(".$it", true) }

/**
 * The video's length in whole seconds, 0 when its metadata can't be read.
 */
fun String.getVideoDuration(): Int {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(this)
        (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L).div(1000).toInt()
    } catch (e: Exception) {
        0
    } finally {
        // The retriever is released on every path, including failures.
        retriever.release()
    }
}
