/*
 * Turns URIs into paths or extensions, copies a stream to a path, and saves bitmaps.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.InputStream

object FileHelper {

    /**
     * For content URIs the MediaStore DATA column is tried first. When the query fails, finds no
     * row or the column is null, the URI's own path is used; a null URI gives "".
     */
    fun getPathFromUri(context: Context, uri: Uri?): String {
        if (uri?.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        }
        return uri?.path.orEmpty()
    }

    fun getExtensionFromUri(context: Context, uri: Uri?): String =
        uri?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(it)) }.orEmpty()

    fun getUriForFile(context: Context, file: File): Uri = Uri.fromFile(file)

    /**
     * Only the last path segment is checked and a dot is prefixed; e.g. "x/photo.jpg" gives
     * ".jpg", and "a.b/c" gives "".
     */
    fun extensionOf(path: String): String = path.substringAfterLast('/').substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }

    /**
     * Returns false on any failure, including a null input stream.
     */
    fun copyStream(input: InputStream?, path: String): Boolean = runCatching {
        input!!.use { File(path).outputStream().use { out -> it.copyTo(out) } }
        true
    }.getOrDefault(false)

    fun fileSize(path: String): Long = File(path).length()

    fun saveBitmap(file: File, bitmap: Bitmap?, format: Bitmap.CompressFormat, quality: Int) {
        bitmap ?: return
        file.outputStream().use { bitmap.compress(format, quality, it) }
    }
}
