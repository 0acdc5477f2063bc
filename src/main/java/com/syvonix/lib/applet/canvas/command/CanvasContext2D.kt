/*
 * Implements the 2D context on a surface's Android canvas. Path calls build one shared Path, and
 * drawing calls paint that path, rectangles or text with the current fill or stroke Paint. Drawing
 * state is the pair of paints plus the shadow settings in State. save pushes a copy of that state
 * and also saves the Android canvas, and restore pops both, so transforms and clips follow the
 * same stack. last tracks the current point for arcTo, and shadowed applies the shadow settings to
 * a paint just before each draw.
 */
package com.syvonix.lib.applet.canvas.command

import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import com.syvonix.lib.applet.canvas.context.style.CanvasStyles
import com.syvonix.lib.applet.canvas.core.CanvasSurface
import com.syvonix.lib.applet.canvas.core.androidCanvas
import com.syvonix.lib.applet.canvas.core.androidContext
import com.syvonix.lib.applet.canvas.core.densityX
import com.syvonix.lib.applet.canvas.core.densityY
import com.syvonix.lib.applet.canvas.image.rgbaToBitmap
import com.syvonix.lib.applet.canvas.offscreen.font.TextFont
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.Arc
import com.syvonix.lib.applet.page.components.canvas._2d.PathFactoryMapInitializer
import com.syvonix.lib.applet.page.components.canvas._2d.clear
import org.json.JSONObject
import java.util.Stack

/**
 * HTML canvas 2D calls on the surface's Android canvas, in canvas units; angles in radians.
 */
class CanvasContext2D(private val surface: CanvasSurface) {

    /**
     * The setters change the paints in place, so copy must make new Paint objects; a shared paint
     * would let later changes leak into the saved state.
     */
    private class State(val fill: Paint, val stroke: Paint, var shadowX: Float = 0F, var shadowY: Float = 0F, var shadowBlur: Float = 0F, var shadowColor: Int = 0) {
        fun copy() = State(Paint(fill), Paint(stroke), shadowX, shadowY, shadowBlur, shadowColor)
    }

    /**
     * Read from the surface on every call, so a surface that swaps its canvas, as CanvasView does
     * on resize, is followed without a new context.
     */
    private val canvas get() = surface.androidCanvas
    private val path = Path()
    /**
     * Updated by moveTo, lineTo and the curve calls so arcTo knows where the subpath ends;
     * beginPath, arc, rect and closePath leave it unchanged.
     */
    private val last = PointF()
    private var state = State(Paint(Paint.ANTI_ALIAS_FLAG), Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE })
    /**
     * Holds copies only; the live state is never on the stack.
     */
    private val states = Stack<State>()

    fun clear() = canvas.clear()

    fun arc(x: Float, y: Float, r: Float, s: Float, e: Float, ccw: Boolean) {
        // The sweep is converted to degrees and then fitted to the direction: clockwise sweeps
        // fall in 0..360 and counterclockwise ones in 0..-360, and a full turn or more draws a
        // whole circle. For example, s = 0 and e = -π/2 clockwise gives (-90 % 360 + 360) % 360 =
        // 270, and s = 0 and e = π/2 counterclockwise gives (90 - 360) % 360 = -270.
        val sweep = Math.toDegrees((e - s).toDouble()).toFloat()
        val degrees = when {
            !ccw && sweep >= 360F -> 360F
            ccw && sweep <= -360F -> -360F
            !ccw -> (sweep % 360F + 360F) % 360F
            else -> (sweep % 360F - 360F) % 360F
        }
        // The start angle is converted to degrees like the sweep.
        PathFactoryMapInitializer.addArc(path, Arc(x, y, r, Math.toDegrees(s.toDouble()).toFloat(), degrees))
    }

    /**
     * Starts from last, the current point; the arc geometry comes from PathFactoryMapInitializer.
     */
    fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float, r: Float) = PathFactoryMapInitializer.arcTo(path, last, x1, y1, x2, y2, r)

    fun bezierCurveTo(c1x: Float, c1y: Float, c2x: Float, c2y: Float, x: Float, y: Float) {
        path.cubicTo(c1x, c1y, c2x, c2y, x, y)
        last.set(x, y)
    }

    fun quadraticCurveTo(cx: Float, cy: Float, x: Float, y: Float) {
        path.quadTo(cx, cy, x, y)
        last.set(x, y)
    }

    /**
     * reset empties the path completely, while resetPath uses rewind, which keeps the internal
     * storage for reuse; neither moves last.
     */
    fun beginPath() = path.reset()

    fun closePath() = path.close()

    fun resetPath() = path.rewind()

    fun fill() = canvas.drawPath(path, shadowed(state.fill))

    fun stroke() = canvas.drawPath(path, shadowed(state.stroke))

    fun moveTo(x: Float, y: Float) {
        path.moveTo(x, y)
        last.set(x, y)
    }

    fun lineTo(x: Float, y: Float) {
        path.lineTo(x, y)
        last.set(x, y)
    }

    /**
     * Adds a closed clockwise rectangle subpath, computing the far edges, so (10, 20, 30, 40)
     * spans x 10..40 and y 20..60.
     */
    fun rect(l: Float, t: Float, w: Float, h: Float) = path.addRect(l, t, l + w, t + h, Path.Direction.CW)

    /**
     * Draws at once and leaves the path untouched, as strokeRect does.
     */
    fun fillRect(l: Float, t: Float, w: Float, h: Float) = canvas.drawRect(l, t, l + w, t + h, shadowed(state.fill))

    fun strokeRect(l: Float, t: Float, w: Float, h: Float) = canvas.drawRect(l, t, l + w, t + h, shadowed(state.stroke))

    /**
     * The clip is saved and restored around the clear so later drawing is not limited to this
     * rectangle; the rectangle is in the current transformed coordinates.
     */
    fun clearRect(l: Float, t: Float, w: Float, h: Float) {
        canvas.save()
        canvas.clipRect(l, t, l + w, t + h)
        canvas.clear()
        canvas.restore()
    }

    fun translate(x: Float, y: Float) = canvas.translate(x, y)

    fun scale(x: Float, y: Float) = canvas.scale(x, y)

    /**
     * Radians become the degrees Android expects, so π/2 gives 90, which is clockwise because y
     * points down.
     */
    fun rotate(angle: Float) = canvas.rotate(Math.toDegrees(angle.toDouble()).toFloat())

    /**
     * Multiplies the current matrix by the given transform, so it adds to earlier translate, scale
     * and rotate calls.
     */
    fun transform(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) = canvas.concat(matrix(a, b, c, d, e, f))

    /**
     * setMatrix replaces the whole matrix, dropping the density scale the surface applied;
     * postScale puts it back, so the identity on a density-2 screen becomes a scale of 2.
     */
    fun setTransform(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) =
        canvas.setMatrix(matrix(a, b, c, d, e, f).apply { postScale(surface.densityX, surface.densityY) })

    /**
     * Android matrices are row-major, so the column-ordered a, b, c, d, e, f become rows [a c e]
     * and [b d f].
     */
    private fun matrix(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) = Matrix().apply { setValues(floatArrayOf(a, c, e, b, d, f, 0F, 0F, 1F)) }

    /**
     * Only the stroke paint changes; fills ignore line width.
     */
    fun setLineWidth(width: Float) {
        state.stroke.strokeWidth = width
    }

    fun setLineDash(params: CanvasStyles.LineDashParams) {
        // DashPathEffect needs at least two intervals, so [5] or an empty list turns dashing off
        // and gives a solid line.
        state.stroke.pathEffect = if (params.dashes.size < 2) null else DashPathEffect(params.dashes, params.offset)
    }

    /**
     * Both paints get the font so fillText and measureText agree; a string without a px size falls
     * back to 10 and sans-serif.
     */
    fun setFont(font: String) {
        val info = TextFont.parse(font).getFontInfo(surface.androidContext)
        listOf(state.fill, state.stroke).forEach {
            it.typeface = info.typeface
            it.textSize = info.textSize
        }
    }

    fun setShadowOffsetX(x: Float) {
        state.shadowX = x
    }

    fun setShadowOffsetY(y: Float) {
        state.shadowY = y
    }

    fun setShadowBlur(blur: Float) {
        state.shadowBlur = blur
    }

    fun setShadowColor(color: Int) {
        state.shadowColor = color
    }

    fun setFillStyle(color: Int) {
        state.fill.color = color
    }

    fun setStrokeStyle(color: Int) {
        state.stroke.color = color
    }

    /**
     * 0..1 is scaled to 0..255 and truncated, so 0.5 gives 127; a later setFillStyle or
     * setStrokeStyle replaces this alpha with the colour's own.
     */
    fun setGlobalAlpha(alpha: Float) = listOf(state.fill, state.stroke).forEach { it.alpha = (alpha * 255).toInt() }

    /**
     * y is the text baseline, and the default paint aligns text left at x.
     */
    fun fillText(text: String, x: Float, y: Float) = canvas.drawText(text, x, y, shadowed(state.fill))

    fun measureText(text: String) = state.fill.measureText(text)

    /**
     * The paint copy and the canvas save are pushed together so restore can pop both in step.
     */
    fun save() {
        states.push(state.copy())
        canvas.save()
    }

    fun restore() {
        // An unmatched restore is ignored and does not pop the canvas, which keeps the two stacks
        // aligned.
        if (states.isEmpty()) return
        state = states.pop()
        canvas.restore()
    }

    /**
     * {x, y, imgData: {data (base64 RGBA), width, height}}: replaces the pixels at (x, y).
     */
    fun putImageData(data: JSONObject) {
        val image = data.optJSONObject("imgData") ?: return
        val width = image.optInt("width")
        val height = image.optInt("height")
        // Data is base64-decoded and packed by rgbaToBitmap; data shorter than width × height × 4
        // leaves the remaining pixels transparent black.
        val bitmap = rgbaToBitmap(Base64.decode(image.optString("data"), Base64.NO_WRAP), width, height)
        val x = data.optDouble("x", 0.0).toFloat()
        val y = data.optDouble("y", 0.0).toFloat()
        // SRC copies source pixels, alpha included, over the destination, so transparent pixels
        // erase what was there; the destination is width × height canvas units under the current
        // matrix.
        canvas.drawBitmap(bitmap, Rect(0, 0, width, height), RectF(x, y, x + width, y + height), Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) })
    }

    /**
     * A shadow colour of 0 means no shadow and clears any earlier layer from the shared paint. A
     * blur of 0 is raised to 0.01 because setShadowLayer removes the shadow when the radius is 0.
     */
    private fun shadowed(paint: Paint) = paint.apply {
        if (state.shadowColor != 0) setShadowLayer(state.shadowBlur.coerceAtLeast(0.01F), state.shadowX, state.shadowY, state.shadowColor) else clearShadowLayer()
    }
}
