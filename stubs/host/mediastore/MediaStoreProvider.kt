// Stand-in for the device's media store, which Robolectric lacks: a ContentProvider for authority
// "media", registered by the start and the tests with Robolectric.setupContentProvider (never in the
// app's manifest). It serves <volume>/images/media, <volume>/video/media and <volume>/file, each
// with /<id> rows, like the platform provider: the caller's selection goes inside "WHERE (...)", and
// a limit comes as QUERY_ARG_LIMIT, never in the sort order (refused since Android 11).
package mediastore

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import java.io.File

/**
 * Keeps media rows in an in-memory SQLite table, filling each inserted row from the file at its
 * _data path, and answers queries and deletes filtered by the volume, media type and id read from
 * the URI.
 */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // The table lives in memory, so its rows are lost with the provider, unlike the device's
        // media store, which keeps them on disk.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT UNIQUE," +
                " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, bucket_id TEXT," +
                " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER," +
                " orientation INTEGER DEFAULT 0, latitude REAL, longitude REAL, duration INTEGER, artist TEXT, _size INTEGER)")
        return true
    }

    private class Target(val volume: String, val mediaType: Int?, val id: String?)

    private fun target(uri: Uri): Target {
        val segments = uri.pathSegments
        val mediaType = when (segments.getOrNull(1)) {
            "images" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            "video" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            else -> null
        }
        val id = if (mediaType == null) segments.getOrNull(2) else segments.getOrNull(3)
        return Target(segments[0], mediaType, id)
    }

    private fun where(target: Target, selection: String?, selectionArgs: Array<String>?): Pair<String, Array<String>> {
        val args = arrayListOf(target.volume)
        var sql = " WHERE volume = ?"
        target.mediaType?.let { sql += " AND media_type = ?"; args.add(it.toString()) }
        target.id?.let { sql += " AND _id = ?"; args.add(it) }
        if (selection != null) sql += " AND ($selection)"
        selectionArgs?.let { args.addAll(it) }
        return Pair(sql, args.toTypedArray())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        select(uri, projection, selection, selectionArgs, sortOrder, "")

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle()
        val limit = if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) " LIMIT ${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}" else ""
        return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit)
    }

    private fun select(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?, limit: String): Cursor {
        require(sortOrder?.contains("LIMIT", ignoreCase = true) != true) { "Invalid token LIMIT" }
        val (whereSql, args) = where(target(uri), selection, selectionArgs)
        val order = if (sortOrder != null) " ORDER BY $sortOrder" else ""
        return db.rawQuery("SELECT ${projection?.joinToString() ?: "*"} FROM files$whereSql$order$limit", args)
    }

    /**
     * Takes the row's _data and fills the other columns from the file itself, then notifies the
     * observers of the new row's URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File(values!!.getAsString(MediaStore.MediaColumns.DATA))
        val target = target(uri)
        val mediaType = target.mediaType ?: mediaTypeOf(file)
        val row = ContentValues(values)
        row.put("volume", target.volume)
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        row.put(MediaStore.MediaColumns.TITLE, file.nameWithoutExtension)
        row.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPES[file.extension.toLowerCase()] ?: "application/octet-stream")
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType)
        row.put(MediaStore.MediaColumns.BUCKET_ID, file.parent!!.toLowerCase().hashCode().toString())
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.parentFile!!.name)
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
        row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified())
        row.put(MediaStore.MediaColumns.SIZE, file.length())
        val id = db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE)
        val base = when (mediaType) {
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> "${target.volume}/images/media"
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> "${target.volume}/video/media"
            else -> "${target.volume}/file"
        }
        val rowUri = ContentUris.withAppendedId(Uri.parse("content://${MediaStore.AUTHORITY}/$base"), id)
        context!!.contentResolver.notifyChange(rowUri, null)
        return rowUri
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (whereSql, args) = where(target(uri), selection, selectionArgs)
        // Removes only the rows, leaving the files on disk and notifying no observers, unlike the
        // platform provider, which deletes the files and notifies.
        return db.delete("files", whereSql.removePrefix(" WHERE "), args)
    }

    /**
     * Changes nothing and reports 0 rows in this stub, unlike the platform provider, which updates
     * the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * Gives no MIME type for any URI here, unlike the platform provider.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        private val MIME_TYPES = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
            "gif" to "image/gif", "bmp" to "image/bmp", "webp" to "image/webp", "mp4" to "video/mp4",
            "3gp" to "video/3gpp", "mkv" to "video/x-matroska", "webm" to "video/webm", "mov" to "video/quicktime")

        private fun mediaTypeOf(file: File): Int {
            val mime = MIME_TYPES[file.extension.toLowerCase()] ?: ""
            return when {
                mime.startsWith("image/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                mime.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
            }
        }

        /**
         * What the device's media scanner does: one row for each picture and video below folder.
         */
        fun scan(resolver: ContentResolver, folder: File) {
            folder.walkTopDown().filter { it.isFile && mediaTypeOf(it) != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE }
                .sortedBy { it.path }
                .forEach { add(resolver, it) }
        }

        fun add(resolver: ContentResolver, file: File): Uri? {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
            return resolver.insert(MediaStore.Files.getContentUri("external"), values)
        }
    }
}
