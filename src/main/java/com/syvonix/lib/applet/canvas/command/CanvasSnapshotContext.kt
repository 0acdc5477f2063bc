package com.syvonix.lib.applet.canvas.command

import android.graphics.Bitmap
import com.syvonix.lib.applet.canvas.core.CanvasSurface
import com.syvonix.lib.applet.canvas.core.OffscreenCanvas2D
import com.syvonix.lib.applet.canvas.core.logicSize
import com.syvonix.lib.applet.canvas.image.CanvasBitmap
import kotlin.math.roundToInt

class CanvasSnapshotContext(private val surface: CanvasSurface, private val bitmapOf: () -> Bitmap) :
    CanvasCommands(surface) {

    constructor(offscreenCanvas2D: OffscreenCanvas2D) : this(offscreenCanvas2D, { offscreenCanvas2D.bitmap })

    /**
     * Scale the backing bitmap to the logic size so x, y, w and h are read in logic units. The
     * crop is clamped at the bitmap's edge.
     */
    override fun snapshot(x: Int, y: Int, w: Int, h: Int): CanvasBitmap {

        val bitmap = bitmapOf()
        val scaleBmp = Bitmap.createScaledBitmap(
            bitmap,
            surface.logicSize.width.roundToInt(),
            surface.logicSize.height.roundToInt(),
            true
        )
        val retBmp = Bitmap.createBitmap(
            scaleBmp,
            x,
            y,
            Math.min(w, scaleBmp.width - x),
            Math.min(h, scaleBmp.height - y)
        )
        scaleBmp.recycle()
        return CanvasBitmap(retBmp)
    }
}
