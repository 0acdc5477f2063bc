/*
 * Image file helpers: reading the EXIF rotation, writing a rotated copy, and shrinking an image
 * until it fits a byte limit. The writing helpers take paths and decode the whole bitmap into
 * memory.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

object FileUtils {

    fun ensureDirectory(dir: File?) {
        dir?.mkdirs()
    }

    /**
     * Flipped or transposed orientations give 0, and so does any read failure.
     */
    fun getExifRotation(file: File): Int = runCatching {
        when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }.getOrDefault(0)

    fun fixImageOrientation(srcPath: String, dstPath: String, angle: Int) {
        // With an angle of 0 nothing is written, so dstPath may not exist afterwards. Otherwise
        // the result is always saved as JPEG at quality 90.
        if (angle == 0) return
        val bitmap = BitmapFactory.decodeFile(srcPath) ?: return
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(angle.toFloat()) }, true)
        File(dstPath).outputStream().use { rotated.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Lowers the quality (JPEG) or the size (PNG) step by step until the file fits targetSize bytes.
     */
    fun compressImageToTargetSize(srcPath: String, dstPath: String, format: Bitmap.CompressFormat, targetSize: Long) {
        // A source already within targetSize is left alone, and dstPath is not written.
        if (File(srcPath).length() <= targetSize) return
        var bitmap = BitmapFactory.decodeFile(srcPath) ?: return
        var quality = 90
        var bytes: ByteArray
        do {
            bytes = ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()
            // JPEG first steps the quality down 90, 80 and on to 10, then every later pass scales
            // the bitmap to 80%. PNG scales on every pass, so 1000×800 becomes 800×640. Each pass
            // measures the bitmap it compressed. The loop also stops once the width reaches 1.
            if (format == Bitmap.CompressFormat.JPEG && quality > 10) quality -= 10
            else bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * 0.8).toInt().coerceAtLeast(1), (bitmap.height * 0.8).toInt().coerceAtLeast(1), true)
        } while (bytes.size > targetSize && bitmap.width > 1)
        // Writes the last measured bytes, which can exceed targetSize when the width limit ended
        // the loop.
        File(dstPath).writeBytes(bytes)
    }
}
