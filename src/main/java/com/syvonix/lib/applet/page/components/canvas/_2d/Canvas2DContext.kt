/*
 * Records 2D drawing commands as a list of steps and replays the whole list each time the canvas
 * draws. newDrawEvent parses a JSON action array through the method factories into DrawStep
 * objects and appends them, first releasing the old ones unless reserve is set. onDraw resets
 * paint, path, stacks and scale, then runs every step in order. All steps share the one MyPaint
 * and Path held here, so their order decides the result. Pixel reads and file export copy from
 * iCanvas.bitmap, mapping canvas units to pixels with xScale and yScale.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import com.syvonix.lib.applet.canvas.image.rgbaToBitmap
import com.syvonix.lib.applet.canvas.image.toRgba
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import com.syvonix.lib.applet.utils.AsyncContext
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONArray
import java.io.File
import java.util.Stack
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * The page canvas: drawCanvas actions are parsed into steps, which are replayed on every draw.
 */
open class Canvas2DContext(override val iCanvas: ICanvas) : ICanvasContext {

    /**
     * Works for a View-backed canvas or an OffScreenCanvas; any other ICanvas that is not a View
     * makes the cast throw.
     */
    val context: Context get() = (iCanvas as? View)?.context ?: (iCanvas as OffScreenCanvas).context
    /**
     * Pixels per canvas unit; with density 2.0 a 10-unit line covers 20 pixels.
     */
    private val density = context.resources.displayMetrics.density
    /**
     * Reset to density at the start of every onDraw; getImageData and canvasToTempFilePath use the
     * current values to turn canvas units into bitmap pixels.
     */
    var xScale = density
    var yScale = density
    /**
     * Cleared at the start of each onDraw, so a replay never starts with entries left by the
     * previous one.
     */
    val savedPaints = Stack<MyPaint>()
    /**
     * Both fields are reset at the start of each onDraw.
     */
    val onDrawStates = OnDrawStates()
    /**
     * The single current path that every path step edits; reset before each replay.
     */
    val path = Path()
    /**
     * Changed by style steps as they run; reset to a fresh MyPaint before each replay and also
     * passed to create() when a step is parsed.
     */
    private val paint = MyPaint()
    /**
     * Replaced with a new list on every append or release rather than changed in place.
     */
    private var steps: List<DrawStep> = emptyList()
    /**
     * On a duplicate method name the later map wins, so path entries override paint entries, which
     * override canvas entries.
     */
    private val factories by lazy { CanvasFactoryMapProvider(this)() + PaintFactoryMapInitializer(this)() + PathFactoryMapInitializer(this)() }

    class OnDrawStates {
        val saveCountStack = Stack<Int>()
        var lastState: Transform? = null
    }

    /**
     * Lets method tables be written as plain blocks taking the method name and its data array.
     */
    fun factory(block: (String, JSONArray) -> DrawStep): OnDrawActionFactory = BlockDrawActionFactory(block)

    fun newStep(action: OnDrawAction) = DrawStep(action)

    fun onDrawOnly(block: (Canvas, MyPaint) -> Unit) = newStep(DrawOnlyAction(block))

    /**
     * The shared path is read when the step draws, not when it is made.
     */
    fun thePath(block: (Canvas, MyPaint, Path) -> Unit) = onDrawOnly { canvas, paint -> block(canvas, paint, path) }

    /**
     * Objects without a data array get an empty one; array items that are not objects are dropped;
     * an unknown method becomes an UnsupportedAction named after it. Every step gets create(paint)
     * here, so CreateExtraAction values are built while parsing.
     */
    fun parse(actions: JSONArray): List<DrawStep> = (0 until actions.length()).mapNotNull { actions.optJSONObject(it) }.map {
        val method = it.optString("method")
        val data = it.optJSONArray("data") ?: JSONArray()
        (factories[method]?.create(method, data) ?: newStep(UnsupportedAction(method, data)).apply { name = method }).apply { create(paint) }
    }

    fun hasAction(steps: List<DrawStep>, name: String) = steps.any { it.name == name }

    /**
     * For Canvas2DView this is postInvalidate, which may be called from any thread.
     */
    fun invalidate() = iCanvas.renderer()

    /**
     * reserve keeps what was drawn before; otherwise the canvas starts empty.
     */
    fun newDrawEvent(actions: JSONArray, reserve: Boolean) {
        // Old steps are recycled before being dropped, so their held resources are released.
        if (!reserve) release()
        // New steps go after the old ones, so with reserve they draw on top.
        steps = steps + parse(actions)
        invalidate()
    }

    fun onDraw(canvas: Canvas) {
        // Each replay begins from the same state: default paint, empty stacks, empty path and
        // density scale.
        paint.set(MyPaint())
        savedPaints.clear()
        onDrawStates.saveCountStack.clear()
        onDrawStates.lastState = null
        path.reset()
        xScale = density
        yScale = density
        // Steps run in canvas units because of this scale; restoreToCount also undoes any save a
        // step left open.
        val count = canvas.save()
        canvas.scale(xScale, yScale)
        steps.forEach { it.draw(canvas, paint) }
        canvas.restoreToCount(count)
    }

    /**
     * After this the next onDraw draws nothing until new steps are added.
     */
    fun release() {
        steps.forEach { it.recycle() }
        steps = emptyList()
    }

    /**
     * Measures with the shared paint as it stands, which is the state the last replay ended in.
     */
    fun measureText(text: String) = paint.measureText(text)

    /**
     * RGBA bytes of the area in canvas units.
     */
    fun getImageData(x: Int, y: Int, width: Int, height: Int): ImageData {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Example: x 10, width 20 at scale 2 reads bitmap pixels 20 to 60, which are filtered down
        // to 20 output pixels, so the result is in canvas units.
        val src = Rect((x * xScale).roundToInt(), (y * yScale).roundToInt(), ((x + width) * xScale).roundToInt(), ((y + height) * yScale).roundToInt())
        Canvas(out).drawBitmap(iCanvas.bitmap, src, RectF(0F, 0F, width.toFloat(), height.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
        return ImageData(out.toRgba(), width, height)
    }

    /**
     * Writes the dirty area (dx, dy, dw, dh) of the image at (x + dx, y + dy), replacing what is
     * there.
     */
    fun putImageData(bytes: ByteArray, width: Int, height: Int, x: Float, y: Float, dx: Int, dy: Int, dw: Int, dh: Int) {
        // The image becomes a step, so it survives redraws but is dropped by release; SRC mode
        // overwrites the target pixels, alpha included. Example: dx 5, dw 10 copies image columns
        // 5 to 15 to canvas x + 5 to x + 15.
        val image = rgbaToBitmap(bytes, width, height)
        val replace = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
        steps = steps + onDrawOnly { canvas, _ ->
            canvas.drawBitmap(image, Rect(dx, dy, dx + dw, dy + dh), RectF(x + dx, y + dy, x + dx + dw, y + dy + dh), replace)
        }
        invalidate()
    }

    open fun canvasToTempFilePath(
        tempDir: File, x: Float, y: Float, width: Float, height: Float,
        destWidth: Int, destHeight: Int, fileType: String, quality: Float, onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // Example: width 100 at scale 3 gives 300 px; a destWidth or destHeight of 0 or less keeps
        // that pixel size, and quality 0.8 becomes 80.
        val widthPx = (width * xScale).roundToInt()
        val heightPx = (height * yScale).roundToInt()
        val writer = CanvasToTempFileWriter(
            iCanvas.bitmap, (x * xScale).roundToInt(), (y * yScale).roundToInt(), widthPx, heightPx,
            if (destWidth > 0) destWidth else widthPx, if (destHeight > 0) destHeight else heightPx,
            tempDir, fileType, IsPngFormat(fileType), (quality * 100).roundToInt()
        )
        val success = CanvasToTempFileSuccessCallback(onSuccess)
        val failure = CanvasToTempFileFailureCallback(onFail)
        // The bitmap snapshot was taken when the writer was built; the write runs on a new thread
        // and then exactly one of onSuccess or onFail runs on the main thread.
        thread {
            val result = runCatching { writer(AsyncContext()) }
            ThreadUtils.getMainHandler().post { result.fold(success, failure) }
        }
    }

    /**
     * A step that creates its value once, when parsed, and draws with it on every replay.
     */
    abstract class CreateExtraAction<T> : OnDrawActionAdapter() {

        /**
         * Set by onCreate, which parse triggers, so it is in place before any replay.
         */
        private var extra: T? = null

        abstract fun onCreateExtra(): T

        abstract fun onDraw(canvas: Canvas, paint: MyPaint, t: T)

        open fun onRecycleExtra(t: T) {}

        override fun onCreate(paint: MyPaint) {
            extra = onCreateExtra()
        }

        @Suppress("UNCHECKED_CAST")
        override fun onDraw(canvas: Canvas, paint: MyPaint) = onDraw(canvas, paint, extra as T)

        @Suppress("UNCHECKED_CAST")
        override fun onRecycle() = onRecycleExtra(extra as T)

        /**
         * Draw and recycle default to no-ops, so a step built without onRecycle frees nothing.
         */
        class Builder<T>(private val create: () -> T) {

            private var draw: (Canvas, MyPaint, T) -> Unit = { _, _, _ -> }
            private var recycle: (T) -> Unit = {}

            fun onDraw(block: (Canvas, MyPaint, T) -> Unit) = apply { draw = block }

            fun onRecycle(block: (T) -> Unit) = apply { recycle = block }

            // Each call makes a new action, so create runs once per step, not once per builder.
            fun createStep(context: Canvas2DContext) = context.newStep(object : CreateExtraAction<T>() {
                override fun onCreateExtra() = create()
                override fun onDraw(canvas: Canvas, paint: MyPaint, t: T) = draw(canvas, paint, t)
                override fun onRecycleExtra(t: T) = recycle(t)
            })
        }

        companion object {
            fun <T> builder(create: () -> T) = Builder(create)
        }
    }

    /**
     * The six numbers of a canvas matrix (a, b, c, d, e, f) are (scaleX, skewX, skewY, scaleY,
     * translateX, translateY).
     */
    data class Transform(
        val scaleX: Float, val scaleY: Float, val skewX: Float, val skewY: Float,
        val translateX: Float, val translateY: Float, val matrix: Matrix
    ) {
        /**
         * Android's matrix is row-major, so canvas c (skewY here) goes into the horizontal skew
         * slot and b (skewX) into the vertical one, giving x' = a*x + c*y + e. The held Matrix is
         * overwritten and returned on every call.
         */
        fun toMatrix() = matrix.apply { setValues(floatArrayOf(scaleX, skewY, translateX, skewX, scaleY, translateY, 0F, 0F, 1F)) }
    }

    data class Arc(val x: Float, val y: Float, val radius: Float, val startAngle: Float, val sweepAngle: Float)

    data class Text(val text: String, val x: Float, val y: Float, val maxWidth: Float)

    data class ShadowLayer(val radius: Float, val dx: Float, val dy: Float, val shadowColor: Int)

    class SizeF(var width: Float, var height: Float) {
        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    /**
     * One SizeF per step: onPrepare fills it and onDraw receives the same instance.
     */
    abstract class SizeChangeAction : OnDrawActionAdapter() {

        private val size = SizeF(0F, 0F)

        abstract fun onPrepare(paint: MyPaint, size: SizeF)

        abstract fun onDraw(canvas: Canvas, paint: MyPaint, originalSize: SizeF)

        fun clear(canvas: Canvas) = canvas.clear()

        override fun onPrepare(paint: MyPaint) = onPrepare(paint, size)

        override fun onDraw(canvas: Canvas, paint: MyPaint) = onDraw(canvas, paint, size)
    }

    /**
     * Overrides nothing from the adapter; it only keeps the method name and raw data.
     */
    class UnsupportedAction(val method: String, val data: JSONArray) : OnDrawActionAdapter()

    class ImageData(val bytes: ByteArray, val width: Int, val height: Int)

    companion object {
        val LINE_CAPS = listOf("butt", "round", "square")
        val LINE_JOINS = listOf("bevel", "round", "miter")
        val TEXT_ALIGNS = listOf("left", "right", "center", "start", "end")
    }
}

/**
 * Clears every pixel inside the current clip to transparent.
 */
fun Canvas.clear() = drawColor(0, PorterDuff.Mode.CLEAR)
