/*
 * Holds one video folder's display data: name, count, path, timestamp and size.
 */
package com.ixvenix.home

data class VideoFolderPojo(
    val folderName: String,
    val videoCount: String,
    val path: String,
    val lastModified: Long,
    val size: Long
)
