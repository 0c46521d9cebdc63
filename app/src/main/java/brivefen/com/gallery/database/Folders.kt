/*
 * Room entity for one media folder in the folders table, with a unique path, a thumbnail path, a
 * media count, size and timestamps, and a media type code.
 */
package brivefen.com.gallery.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "folders", indices = [Index(value = ["path"], unique = true)])
data class Folders(
  @PrimaryKey(autoGenerate = true) var id: Long?,
  @ColumnInfo(name = "path") var path: String,
  @ColumnInfo(name = "thumbnail") var tmbPath: String,
  @ColumnInfo(name = "filename") var folderName: String,
  @ColumnInfo(name = "media_count") var count: Int,
  @ColumnInfo(name = "last_modified") var modified: Long,
  @ColumnInfo(name = "date_taken") var taken: Long,
  @ColumnInfo(name = "size") var size: Long,
  @ColumnInfo(name = "location") var location: Int,
  @ColumnInfo(name = "media_types") var types: Int
) {
  /**
   * Gives a blank folder with a null id, so Room assigns a new id on insert, and empty strings and
   * zeros elsewhere.
   */
  constructor() : this(null, "", "", "", 0, 0, 0, 0, 0, 0)
}
