/*
 * Crops a region out of the canvas bitmap, scales it to the requested size and writes it as PNG or
 * JPEG to a timestamped file in tempDir, then returns that file. It runs as an (AsyncContext) ->
 * File task and recycles all three bitmaps, including the source.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.ext.ensureDirectory
import com.syvonix.lib.applet.utils.AsyncContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

internal class CanvasToTempFileWriter(
    private val canvasBmp: Bitmap,
    private val xInPx: Int,
    private val yInPx: Int,
    private val widthInPx: Int,
    private val heightInPx: Int,
    private val destWidthInPx: Int,
    private val destHeightInPx: Int,
    private val tempDir: File,
    private val fileType: String,
    private val isPng: () -> Boolean,
    private val qualityInt: Int
) : (AsyncContext) -> File {
    override fun invoke(it: AsyncContext): File {
        // Width and height are clamped to the space left right of xInPx and below yInPx; a
        // 100-wide bitmap with x 80 and width 50 gives 20.
        val cropped = Bitmap.createBitmap(
            canvasBmp, xInPx,
            yInPx, min(widthInPx, canvasBmp.width - xInPx),
            min(heightInPx, canvasBmp.height - yInPx), null, true
        )

        val scaledBitmap = Bitmap.createScaledBitmap(cropped, destWidthInPx, destHeightInPx, true)

        tempDir.ensureDirectory()
        val tempFile = File(
            tempDir,
            "tmp_${System.currentTimeMillis()}.$fileType"
        )

        val bitmapFormat =
            if (isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG

        try {
            FileOutputStream(tempFile).use { os ->
                scaledBitmap.compress(bitmapFormat, qualityInt, os)
                os.flush()
            }
        } finally {
            // The bitmaps are recycled even if writing throws, so canvasBmp cannot be used after
            // this call.
            canvasBmp.recycle()
            cropped.recycle()
            scaledBitmap.recycle()
        }

        return tempFile
    }
}
