/*
 * Room database holding the folders and folderDetails tables, built once per process as gallery.db
 * and handing out the DAO for each table.
 */
package brivefen.com.gallery.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Folders::class, FolderDetails::class], version = 1)
abstract class GalleryDatabase : RoomDatabase() {

    companion object {
        /**
         * Volatile makes a write from one thread visible to others, which the double-checked lock
         * below relies on.
         */
        @Volatile
        private var db: GalleryDatabase? = null

        fun getInstance(context: Context): GalleryDatabase {
            if (db == null) {
                synchronized(GalleryDatabase::class) {
                    if (db == null) {
                        // The application context is used so the database does not keep a
                        // reference to the caller's context.
                        db = Room.databaseBuilder(context.applicationContext, GalleryDatabase::class.java, "gallery.db").build()
                    }
                }
            }

            db?.let {
                return it
            } ?: throw NullPointerException()
        }
    }

    abstract fun foldersDao(): FoldersDao

    abstract fun folderDetailsDao(): FolderDetailsDao
}
