/*
 * Room queries for the folderDetails table: listing all files newest first, listing files by
 * parent folder and type, and looking up, deleting or inserting a single file by full path.
 */
package brivefen.com.gallery.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FolderDetailsDao {

  @Query("SELECT * FROM folderDetails order by last_modified desc")
  fun getAllMedia(): List<FolderDetails>

  @Query("SELECT * FROM folderDetails WHERE parent_path = :path AND type = :type COLLATE NOCASE")
  fun getMediaFromPath(path: String, type: Int): List<FolderDetails>

  @Query("SELECT * FROM folderDetails WHERE full_path = :path COLLATE NOCASE")
  fun checkFile(path: String): FolderDetails

  /**
   * The path is compared without regard to letter case, so different casings of one path all
   * match.
   */
  @Query("DELETE FROM folderDetails WHERE full_path = :path COLLATE NOCASE")
  fun deleteMediaFromPath(path: String)

  /**
   * A row with the same full_path is replaced rather than duplicated.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(medium: FolderDetails)

  @Delete
  fun deleteMedia(folderDetails: FolderDetails)

}
