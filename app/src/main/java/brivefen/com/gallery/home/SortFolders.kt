/*
 * Orders FolderPojo items by folderName, ascending, with the comparator held in the companion
 * object.
 */
package brivefen.com.gallery.home

class SortFolders {

    companion object : Comparator<FolderPojo> {
        override fun compare(a: FolderPojo, b: FolderPojo): Int =
                when {
                    a.folderName < b.folderName -> -1
                    a.folderName > b.folderName -> 1
                    else -> 0
                }
    }
}
