/*
 * Room access to the folders table, with reads and deletes filtered by media type, path or folder
 * name. insertOrUpdate runs inside one transaction: it first tries an ignoring insert and, if the
 * path already exists, falls back to an update keyed by the primary key.
 */
package brivefen.com.gallery.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.brivefen.commons.helper.AppLogger

@Dao
interface FoldersDao {

  @Query("SELECT * FROM folders where media_types = :mediaTypes")
  fun getFolders(mediaTypes: Int): List<Folders>

  @Query("SELECT filename FROM folders where media_types = :mediaTypes")
  fun getAllFolderNames(mediaTypes: Int): List<String>

  @Query("SELECT * FROM folders where path = :path")
  fun checkFolderExists(path: String): Folders


  /**
   * Matches the row by primary key id, not by path, and returns the number of rows changed.
   */
  @Update(onConflict = OnConflictStrategy.REPLACE)
  fun update(entity: Folders): Int


  @Query("UPDATE folders SET thumbnail =:thumbPath, media_count=:count WHERE path = :path COLLATE NOCASE")
  fun updateThumb(path: String, thumbPath: String, count: Int)


  @Query("DELETE FROM folders")
  fun deleteAllData()

  /**
   * Matches on the folder name, not the path, so every folder with that name in any location is
   * removed.
   */
  @Query("DELETE FROM folders WHERE filename = :directory COLLATE NOCASE")
  fun deleteFolder(directory: String)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertAll(folders: List<Folders>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(folder: Folders)

  /**
   * Returns -1 when the unique path already exists and nothing is inserted.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  fun insertIgnore(entity: Folders): Long

  // Inserts the folder, or updates it when a row with the same path already exists
  @Transaction
  fun insertOrUpdate(entity: Folders) {
    val id = insertIgnore(entity)
    if (id == -1L) {
      // The path holds one row; a folder keeps the media type it was first stored with.
      val stored = checkFolderExists(entity.path)
      // When the types differ, the id stays as passed in; with a null id the update matches no row
      // and returns 0, leaving the stored row unchanged.
      if (stored.types == entity.types) entity.id = stored.id
      AppLogger.debugLogs("Test===","Update "+update(entity)+" folder "+entity.folderName);
    }
  }

}
