/*
 * Shows a command canvas on the page by drawing into a bitmap and copying that bitmap to the view
 * in onDraw. Commands reach the bitmap through getAndroidCanvas, whose canvas is scaled by density
 * so they work in canvas units. Each size change replaces the bitmap and canvas and resets the
 * logic size, so earlier drawing is lost and the commands object is told. While attached, the view
 * is registered with its activity's FinCanvasManager, which is how callers find it by id.
 */
package com.syvonix.lib.applet.canvas.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.command.CanvasCommands
import com.syvonix.lib.applet.canvas.command.CanvasSnapshotContext
import com.syvonix.lib.applet.canvas.core.CanvasSurface
import com.syvonix.lib.applet.modules.ext.activity
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF

/**
 * A command canvas on the page: drawn into a bitmap that the view shows; registered by id while
 * attached.
 */
class CanvasView(context: Context, private val canvasId: String) : View(context), CanvasSurface {

    private val density = resources.displayMetrics.density
    /**
     * A 1 × 1 placeholder until the first onSizeChanged, and its canvas is not scaled by density.
     */
    private var drawingBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var drawingCanvas = Canvas(drawingBitmap)
    private val logic = MutableSizeF(0F, 0F)
    /**
     * The lambda hands over whichever drawingBitmap is current when it is called, since a resize
     * replaces the bitmap.
     */
    private val commands by lazy { CanvasSnapshotContext(this) { drawingBitmap } }

    init {
        tag = canvasId
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // coerceAtLeast(1) avoids a zero size, which Bitmap.createBitmap rejects, when the view is
        // laid out empty.
        drawingBitmap = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawingCanvas = Canvas(drawingBitmap).also { it.scale(density, density) }
        // For example, 300 × 150 pixels at density 2 gives a logic size of 150 × 75.
        logic.set(w / density, h / density)
        commands.onSizeChanged()
    }

    /**
     * The bitmap is already at pixel size, so it is drawn unscaled at the origin.
     */
    override fun onDraw(canvas: Canvas) = canvas.drawBitmap(drawingBitmap, 0F, 0F, null)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // When context.activity is null the view is never registered and cannot be found by id.
        context.activity?.let { FinCanvasManager.getInstance(it).register(this) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.activity?.let { FinCanvasManager.getInstance(it).unregister(this) }
    }

    override fun getAndroidCanvas() = drawingCanvas
    override fun getAndroidContext(): Context = context
    override fun getCanvasId() = canvasId
    override fun getLogicSize(): SizeF = logic
    override fun getPhysicalSize(): Size = MutableSize(drawingBitmap.width, drawingBitmap.height)
    override fun getScreenType() = 0
    override fun isSurfaceValid() = true
    /**
     * postInvalidate may be called from any thread; the new pixels show on the next onDraw.
     */
    override fun postCanvas() = postInvalidate()
    override fun setLogicSize(width: Float, height: Float) = logic.set(width, height)
    override fun getCanvasContext(): CanvasCommands = commands
}
