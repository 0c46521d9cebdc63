/*
 * Orders VideoFolderPojo items by folderName, case-sensitively; a null item throws
 * NullPointerException.
 */
package com.ixvenix.home

import java.util.Comparator

class VideoFolderPojoComparator : Comparator<VideoFolderPojo> {
    override fun compare(o1: VideoFolderPojo?, o2: VideoFolderPojo?): Int {
        return o1!!.folderName.compareTo(o2!!.folderName)
    }
}
