/*
 * Backs a command canvas with an ARGB_8888 bitmap that no view shows. The canvas on that bitmap is
 * scaled by density up front, so commands draw in canvas units. The logic size starts at the
 * requested width and height, while the physical size is read from the bitmap on each call.
 * postCanvas does nothing because there is no view to refresh.
 */
package com.syvonix.lib.applet.canvas.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.command.CanvasCommands
import com.syvonix.lib.applet.canvas.command.CanvasSnapshotContext
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF
import kotlin.math.roundToInt

/**
 * A command canvas kept in a bitmap of width × height canvas units at screen density.
 */
class OffscreenCanvas2D(private val context: Context, private val id: String, width: Int, height: Int) : CanvasSurface {

    private val density = context.resources.displayMetrics.density
    /**
     * Rounded to whole pixels, so 101 × 50 units at density 1.5 gives 152 × 75 pixels.
     */
    val bitmap: Bitmap = Bitmap.createBitmap((width * density).roundToInt(), (height * density).roundToInt(), Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap).also { it.scale(density, density) }
    private val logic = MutableSizeF(width.toFloat(), height.toFloat())
    private val commands by lazy { CanvasSnapshotContext(this) }

    override fun getAndroidCanvas() = canvas
    override fun getAndroidContext() = context
    override fun getCanvasId() = id
    override fun getLogicSize(): SizeF = logic
    override fun getPhysicalSize(): Size = MutableSize(bitmap.width, bitmap.height)
    override fun getScreenType() = 0
    override fun isSurfaceValid() = !bitmap.isRecycled
    override fun postCanvas() {}
    /**
     * Changes only the reported size; the bitmap keeps its pixel dimensions.
     */
    override fun setLogicSize(width: Float, height: Float) = logic.set(width, height)
    override fun getCanvasContext(): CanvasCommands = commands
}
