package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.Arc

import org.json.JSONArray

internal class ArcArgument(
        private val data: JSONArray
) : () -> Arc {
    override fun invoke(): Arc {
        val x = data.optDouble(0).toFloat()
        val y = data.optDouble(1).toFloat()
        val radius = data.optDouble(2).toFloat()
        val startAngle = data.optDouble(3)
        val endAngle = data.optDouble(4) % 360.0
        val counterclockwise = data.optBoolean(5)
        // Angles arrive in radians; the canvas arc takes a start and a sweep in degrees.
        val drawStartAngle = Math.toDegrees(startAngle % 360.0).toFloat()
        var canvasSweepAngle = Math.toDegrees(endAngle).toFloat() - drawStartAngle
        // A zero sweep stays zero, and nonzero multiples of 360 become one full signed turn.
        if (canvasSweepAngle != 0F) {
            if (canvasSweepAngle % 360F == 0F) {
                canvasSweepAngle = if (counterclockwise) -360F else 360F
            } else if (counterclockwise) {
                // For example, start 0 and end π gives a sweep of 180, which becomes 180 - 360 =
                // -180.
                canvasSweepAngle = (canvasSweepAngle % 360F) - 360F
            }
        }
        return Arc(x, y, radius, drawStartAngle, canvasSweepAngle)
    }
}
