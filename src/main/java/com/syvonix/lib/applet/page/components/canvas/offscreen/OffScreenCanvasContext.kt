/*
 * Supplies the 2D context for the offscreen canvas, changing only file export.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import java.io.File

class OffScreenCanvasContext(offscreenCanvas: OffScreenCanvas): Canvas2DContext(offscreenCanvas) {
    override fun canvasToTempFilePath(
        tempDir: File, x: Float, y: Float, width: Float, height: Float,
        destWidth: Int, destHeight: Int, fileType: String, quality: Float, onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // Reports failure through onFail at once, without writing into tempDir, and never calls
        // onSuccess.
        onFail(UnsupportedOperationException("Offscreen canvas do not support this function."))
    }

    companion object {
        private const val TAG = "OffScreenCanvasContext"
    }
}
