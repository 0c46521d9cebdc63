package brivefen.com.gallery.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import brivefen.com.gallery.datewise.pojo.ListItem
import brivefen.com.gallery.utils.AppConstants

/**
 * The unique full_path index means a REPLACE insert for an existing path deletes the old row and
 * stores the new one.
 */
@Entity(tableName = "folderDetails", indices = [Index(value = ["full_path"], unique = true)])
data class FolderDetails(
  @PrimaryKey(autoGenerate = true) var id: Long?,
  @ColumnInfo(name = "filename") var name: String,
  @ColumnInfo(name = "full_path") var path: String,
  @ColumnInfo(name = "parent_path") var parentPath: String,
  @ColumnInfo(name = "last_modified") val modified: Long,
  @ColumnInfo(name = "date_taken") var taken: Long,
  @ColumnInfo(name = "size") val size: Long,
  @ColumnInfo(name = "type") val type: Int,
  @ColumnInfo(name = "video_duration") val videoDuration: Int
) : ListItem() {
  companion object {
    private const val serialVersionUID = -6553149366975655L
  }

  override fun getListItemType(): Int {
    return AppConstants.TYPE_GENERAL
  }


  fun isGIF(): Boolean {
    return type == AppConstants.TYPE_GIFS
  }

  fun isImage(): Boolean {
    return type == AppConstants.TYPE_IMAGES
  }

  fun isVideo(): Boolean {
    return type == AppConstants.TYPE_VIDEOS
  }

  fun isRaw(): Boolean {
    return type == AppConstants.TYPE_RAWS
  }

  fun isSVG(): Boolean {
    return type == AppConstants.TYPE_SVGS
  }
}
