/*
 * Describes a 2D canvas paint style, built from a JSON array whose first element names its kind.
 * Subclasses apply the style to a paint for filling or stroking, and release it through recycle.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

abstract class Style(val canvasContext: Canvas2DContext, val type: String) {
    abstract fun recycle()

    abstract fun setFillStyle(context: Context, paint: MyPaint)

    abstract fun setStrokeStyle(context: Context, paint: MyPaint)

    companion object {
        // Expects the layout [type, ...]. "normal" reads a color array at index 1, and "pattern"
        // reads two strings at indexes 1 and 2. Gradients read optional arrays at 1 and 2, which
        // may be null. Any other type throws IllegalArgumentException.
        fun create(canvasContext: Canvas2DContext, style: JSONArray): Style {
            val type = style.getString(0)
            return when (type) {
                "normal" -> {
                    val color = style.getJSONArray(1)
                    ColorStyle(canvasContext, type, color)
                }
                "pattern" -> {
                    val data = style.getString(1)
                    val repetition = style.getString(2)
                    PatternStyle(canvasContext, type, data, repetition)
                }
                "linear", "radial" -> {
                    val points = style.optJSONArray(1)
                    val colorStops = style.optJSONArray(2)
                    GradientStyle(canvasContext, type, points, colorStops)
                }
                else -> {
                    throw IllegalArgumentException("Create Style($type) error, unknown type($type).")
                }
            }
        }
    }
}
