package com.brivefen.commons.extentions

import java.io.File

/**
 * [0] the bytes and [1] the count of the folder's files whose extension is in extensions.
 */
fun File.getDirectorySize(extensions: Array<String>): LongArray {
    val files = listFiles()?.filter { it.isFile && extensions.contains(it.extension.toLowerCase()) } ?: emptyList()
    return longArrayOf(files.sumOf { it.length() }, files.size.toLong())
}

/**
 * A file's length; for a folder, the length of all the files below it.
 */
fun File.getSize(): Long = if (isDirectory) listFiles()?.sumOf { it.getSize() } ?: 0L else length()

val File.size: Long
    @JvmName("sizeOf") get() = getSize()

fun File.sizeInString(): String {
    val bytes = getSize()
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format("%.2f %s", value, units[unit])
}
