/*
 * Implements a small 2D drawing context for the V8-backed offscreen canvas, drawing straight into
 * that canvas's Android Canvas. Coordinates are scaled by the canvas pixel ratios. One shared
 * Paint carries the font, color and style, and fill and stroke reset its color and style before
 * each draw. initV8Runtime must run before measureText, because measureText builds its result
 * object in that runtime.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.graphics.canvas.ContextAttributes
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import kotlin.math.abs

class OffScreenCanvasContextV8(override val iCanvas: OffScreenCanvasV8) : ICanvasContext {

    companion object {
        private const val TAG = "OffScreenCanvasContextV8"
    }

    private lateinit var v8: V8

    private val paint = Paint().apply {
        typeface = Typeface.SANS_SERIF
        textSize = context.getDensity() * 10 //默认文字大小10dp
    }

    override fun isContextLost(): Boolean {
        return false
    }

    override val canvasType: ICanvasContext.Type
        get() = ICanvasContext.Type.TWO_D
    override val contextAttributes: ContextAttributes
        get() = ContextAttributes()

    /**
     * save and restore keep the clip from affecting later drawing. CLEAR mode turns every pixel in
     * the clipped rectangle transparent, whatever the paint is.
     */
    fun clearRect(x: Double, y: Double, width: Double, height: Double) {
        iCanvas.canvas.let {
            it.save()
            it.clipRect(
                getPixelsX(x),
                getPixelsY(y),
                getPixelsX(x + width),
                getPixelsY(y + height)
            )
            it.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            it.restore()

        }
    }

    private var fillStyle: Int = paint.color
    private var strokeStyle: Int = paint.color
    /**
     * This default baseline maps to no offset in computeRealY.
     */
    private var baseline = "alphabetic"

    override fun initV8Runtime(v8: V8) {
        this.v8 = v8
    }

    val context: Context
        get() = iCanvas.context

    /**
     * Scales by the horizontal pixel ratio and truncates toward zero. For example, ratio 2.5 and x
     * 3.3 give 8.25, then 8.
     */
    private fun getPixelsX(number: Number): Int {
        return (iCanvas.pixelRatioX * number.toFloat()).toInt()
    }

    private fun getPixelsY(number: Number): Int {
        return (iCanvas.pixelRatioY * number.toFloat()).toInt()

    }

    /**
     * Each corner is scaled and truncated on its own, so the pixel width can differ by one from
     * width times ratio.
     */
    fun fillRect(x: Double, y: Double, width: Double, height: Double) {
        fill {
            iCanvas.canvas.drawRect(
                getPixelsX(x).toFloat(),
                getPixelsY(y).toFloat(),
                getPixelsX(x + width).toFloat(),
                getPixelsY(y + height).toFloat(),
                it
            )
        }

    }

    /**
     * args are text, x and y. Each coordinate is parsed from its string form, so a non-numeric
     * value throws NumberFormatException. Fewer than three args throw IndexOutOfBoundsException.
     */
    fun strokeText(vararg args: Any) {
        val text = args[0].toString()
        val x = getPixelsX(args[1].toString().toFloat())
        val y = getPixelsY(args[2].toString().toFloat())

        stroke {
            iCanvas.canvas.drawText(text, x.toFloat(), computeRealY(y.toFloat()), it)
        }
    }

    /**
     * Moves the given y to the alphabetic baseline that Android draws at. Ascent and top are
     * negative: for "top" with ascent -28 and y 100, the text is drawn at 128. "bottom" moves the
     * text up by the descent.
     */
    private fun computeRealY(y: Float): Float {
        val offset = when (baseline) {
            "bottom" -> {
                paint.fontMetrics.descent
            }
            "hanging" -> {
                paint.fontMetrics.top
            }
            "middle" -> {
                (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
            }
            "top" -> {
                paint.fontMetrics.ascent
            }
            "ideographic" -> {
                paint.fontMetrics.bottom
            }
            else -> {
                0F

            }
        }
        return y - offset
    }

    fun fillText(vararg args: Any) {
        val text = args[0].toString()
        val x = getPixelsX(args[1].toString().toFloat())
        val y = getPixelsY(args[2].toString().toFloat())
        fill {
            iCanvas.canvas.drawText(text, x.toFloat(), computeRealY(y.toFloat()), it)
        }
    }

    /**
     * The paint is shared, so color and style are set on every call. Without this, drawing would
     * use whatever the last fill or stroke left behind.
     */
    private fun fill(block: (Paint) -> Unit) {
        paint.color = fillStyle
        paint.style = Paint.Style.FILL
        block(paint)
    }

    private fun stroke(block: (Paint) -> Unit) {
        paint.color = strokeStyle
        paint.style = Paint.Style.STROKE
        block(paint)
    }

    override fun isV8RuntimeInitialized(): Boolean {
        return super.isV8RuntimeInitialized()
    }

    /**
     * Android reports metrics in pixels, so each one is divided by pixelRatioX. For example, a
     * string 50px wide at ratio 2 gives width 25. Ascent and top are negative, which is why abs is
     * applied.
     */
    fun measureText(text: String): V8Object {
        val measureTextWidth = paint.measureText(text).div(iCanvas.pixelRatioX)

        return V8Object(v8).also {
            it.add("width", measureTextWidth.toDouble())
            it.add("fontBoundingBoxAscent", paint.fontMetrics.run { abs(top) }.toDouble().div(iCanvas.pixelRatioX))
            it.add(
                "fontBoundingBoxDescent",
                paint.fontMetrics.run { abs(bottom) }.toDouble().div(iCanvas.pixelRatioX)
            )
            it.add("actualBoundingBoxAscent", paint.fontMetrics.run { abs(ascent) }.toDouble().div(iCanvas.pixelRatioX))
            it.add(
                "actualBoundingBoxDescent",
                paint.fontMetrics.run { abs(descent) }.toDouble().div(iCanvas.pixelRatioX)
            )
        }
    }

}
