package com.brivefen.commons

// File extensions without the dot, lower case.
val photoExtensions = arrayOf("jpg", "jpeg", "png", "bmp", "webp", "heic", "heif")
val videoExtensions = arrayOf("mp4", "mkv", "webm", "avi", "3gp", "mov", "m4v")
val rawExtensions = arrayOf("dng", "orf", "nef", "arw", "rw2", "cr2", "cr3")
