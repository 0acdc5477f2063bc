/*
 * Fill and stroke styles for a 2D canvas are built from JSON as a solid color, a bitmap pattern,
 * or a linear or radial gradient. Each style writes into MyPaint through setFillStyle or
 * setStrokeStyle. A solid color sets the color field and clears the matching shader, while shader
 * styles set only the shader field. Each style owns what it builds and releases it in recycle.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.page.components.canvas._2d.step.ImageDrawAction
import org.json.JSONArray

/**
 * Reads [r, g, b, a]; a missing alpha becomes 255 and a missing r, g or b becomes 0, so [255, 0,
 * 0] gives opaque red.
 */
internal fun JSONArray.toColor() = Color.argb(optInt(3, 255), optInt(0), optInt(1), optInt(2))

/**
 * ["normal", [r, g, b, a]], components 0-255.
 */
class ColorStyle(ctx: Canvas2DContext, type: String, color: JSONArray) : Style(ctx, type) {

    private val value = color.toColor()

    override fun recycle() {}

    override fun setFillStyle(context: Context, paint: MyPaint) {
        paint.fillColor = value
        // The shader is cleared so that one left by an earlier pattern or gradient does not stay
        // on the paint.
        paint.fillShader = null
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        paint.strokeColor = value
        paint.strokeShader = null
    }
}

abstract class ShaderStyle(ctx: Canvas2DContext, type: String) : Style(ctx, type) {

    /**
     * This is null when nothing could be built, that is with no bitmap, no points or fewer than
     * two stops, and null is then stored on the paint.
     */
    abstract val shader: Shader?

    override fun setFillStyle(context: Context, paint: MyPaint) {
        paint.fillShader = shader
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        paint.strokeShader = shader
    }
}

/**
 * ["pattern", image, "repeat" | "repeat-x" | "repeat-y" | "no-repeat"].
 */
class PatternStyle(ctx: Canvas2DContext, type: String, data: String, repetition: String) : ShaderStyle(ctx, type) {

    private val bitmap: Bitmap? = ImageDrawAction.loadBitmap(ctx.context, data)

    override val shader = bitmap?.let {
        // REPEAT tiles the image along an axis and DECAL draws it only once. For example,
        // "repeat-x" tiles horizontally but not vertically, and "no-repeat" or any other value
        // tiles on neither axis.
        fun mode(repeat: Boolean) = if (repeat) Shader.TileMode.REPEAT else Shader.TileMode.DECAL
        BitmapShader(it, mode(repetition == "repeat" || repetition == "repeat-x"), mode(repetition == "repeat" || repetition == "repeat-y"))
    }

    override fun recycle() {
        // The bitmap belongs to this style, so it is recycled here together with the shader's
        // source image.
        bitmap?.recycle()
    }
}

/**
 * ["linear", [x0, y0, x1, y1], stops] or ["radial", [x, y, r], stops]; stops are [offset, [r, g, b, a]].
 */
class GradientStyle(ctx: Canvas2DContext, type: String, points: JSONArray?, colorStops: JSONArray?) : ShaderStyle(ctx, type) {

    override val shader: Shader? = run {
        val p = points ?: return@run null
        // Entries that are not arrays are dropped, and a null colorStops gives an empty list.
        val stops = (0 until (colorStops?.length() ?: 0)).mapNotNull { colorStops!!.optJSONArray(it) }
        // Android gradients need at least two colors, so with zero stops or one stop there is no
        // shader.
        if (stops.size < 2) return@run null
        // A stop without a color array gets 0, which is fully transparent.
        val colors = stops.map { it.optJSONArray(1)?.toColor() ?: 0 }.toIntArray()
        val offsets = stops.map { it.optDouble(0).toFloat() }.toFloatArray()
        fun at(i: Int) = p.optDouble(i).toFloat()
        // Any type except "radial" is drawn as linear. A radial gradient reads its center x, its
        // center y and its radius from the first three points, and a linear one reads a start
        // point and an end point from four.
        if (type == "radial") RadialGradient(at(0), at(1), at(2), colors, offsets, Shader.TileMode.CLAMP)
        else LinearGradient(at(0), at(1), at(2), at(3), colors, offsets, Shader.TileMode.CLAMP)
    }

    override fun recycle() {}
}
