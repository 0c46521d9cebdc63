/*
 * Context and Activity helpers for toasts, vibration, resolving a URI to a file path, opening
 * links, an about dialog and handing files to other apps. The sharing functions wrap each file in
 * a FileProvider content URI whose authority is built from the given package. Where a single file
 * is handed on, its MIME type comes from the extension. Each sharing function launches a system
 * chooser whose intent carries the read-grant flag for the receiving app.
 */
package com.brivefen.commons.extentions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Context.vibrate(milliseconds: Long) {
    (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.vibrate(milliseconds)
}

/**
 * The file path behind a content or file URI, or null when the provider has none.
 */
fun Context.getRealPathFromURI(uri: Uri): String? {
    // A file URI already carries the path, so no provider query is needed.
    if (uri.scheme == "file") return uri.path
    return try {
        contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            // An empty cursor gives null, and use closes the cursor whether or not reading
            // succeeds.
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) else null
        }
    } catch (e: Exception) {
        null
    }
}

fun Context.launchViewIntent(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

fun Activity.lauchAboutUs(icon: Int, appName: String, packageName: String, version: String) {
    AlertDialog.Builder(this)
        .setIcon(icon)
        .setTitle(appName)
        .setMessage("$packageName\nVersion $version")
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

/**
 * A content URI that other apps may read, served by the app's FileProvider "<packageName>.provider".
 */
private fun Context.shareableUri(file: File, packageName: String): Uri =
    FileProvider.getUriForFile(this, "$packageName.provider", file)

/**
 * The extension is lower-cased first, so "PHOTO.JPG" maps like "photo.jpg"; an unknown extension
 * falls back to the wildcard type.
 */
private fun mimeType(file: File) =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.toLowerCase()) ?: "*/*"

private fun Context.startChooser(intent: Intent) {
    // Without this flag the receiving app could not open the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(intent, null))
}

fun Context.shareMultipleImagesIntent(paths: ArrayList<String>, packageName: String) {
    val uris = ArrayList<Uri>()
    paths.forEach { uris.add(shareableUri(File(it), packageName)) }
    // A single wildcard type covers every file in the list, whatever its kind.
    startChooser(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
}

fun shareIntent(context: Context, path: String, packageName: String) {
    val file = File(path)
    context.startChooser(Intent(Intent.ACTION_SEND).setType(mimeType(file))
        .putExtra(Intent.EXTRA_STREAM, context.shareableUri(file, packageName)))
}

fun openIntent(context: Context, file: File, packageName: String) {
    val intent = Intent(Intent.ACTION_EDIT).setDataAndType(context.shareableUri(file, packageName), mimeType(file))
    // Editing adds a write grant on top of the read grant that startChooser adds.
    context.startChooser(intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
}

fun setAsIntent(context: Context, file: File, packageName: String) {
    val intent = Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(context.shareableUri(file, packageName), mimeType(file))
    context.startChooser(intent.putExtra("mimeType", mimeType(file)))
}
