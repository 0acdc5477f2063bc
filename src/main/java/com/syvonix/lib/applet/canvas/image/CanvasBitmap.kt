/*
 * Converts between Android bitmaps and canvas image data. CanvasBitmap wraps a bitmap and exposes
 * its size and its pixels as RGBA bytes. toRgba and rgbaToBitmap convert between Android's packed
 * ARGB ints and four bytes per pixel in R, G, B, A order.
 */
package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

class CanvasBitmap(val bitmap: Bitmap) {

    val width get() = bitmap.width

    val height get() = bitmap.height

    fun toByteBuffer(): ByteBuffer = ByteBuffer.wrap(bitmap.toRgba())
}

/**
 * Canvas image data: un-premultiplied RGBA bytes, row by row.
 */
fun Bitmap.toRgba(): ByteArray {
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    return ByteArray(pixels.size * 4).also { out ->
        pixels.forEachIndexed { i, p ->
            out[i * 4] = (p shr 16).toByte()
            out[i * 4 + 1] = (p shr 8).toByte()
            out[i * 4 + 2] = p.toByte()
            out[i * 4 + 3] = (p ushr 24).toByte()
        }
    }
}

fun rgbaToBitmap(bytes: ByteArray, width: Int, height: Int): Bitmap {
    fun at(i: Int) = bytes.getOrElse(i) { 0 }.toInt() and 0xFF
    // Each byte is masked to 0..255 and bytes past the end read as 0, so the bytes 255, 0, 0, 128
    // give the pixel 0x80FF0000.
    val pixels = IntArray(width * height) { (at(it * 4 + 3) shl 24) or (at(it * 4) shl 16) or (at(it * 4 + 1) shl 8) or at(it * 4 + 2) }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
