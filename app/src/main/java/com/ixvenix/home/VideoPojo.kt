/*
 * Holds one video's fields as strings; only displayName can be reassigned.
 */
package com.ixvenix.home

data class VideoPojo(
    val bucketName: String,
    val bucketId: String,
    var displayName: String,
    val path: String,
    val duration: String,
    val dateTaken: String,
    val fileSize: String
)
