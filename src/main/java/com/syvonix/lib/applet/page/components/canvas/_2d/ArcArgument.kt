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
        val endAngle = data.optDouble(4)
        val counterclockwise = data.optBoolean(5)
        // Angles arrive in radians; the canvas arc takes a start and a sweep in degrees.
        val drawStartAngle = Math.toDegrees(startAngle).toFloat()
        val sweep = Math.toDegrees(endAngle - startAngle).toFloat()
        // A turn or more is a full circle; otherwise the sweep goes the given way round, e.g.
        // start π and end 0 gives 180 clockwise and -180 counterclockwise.
        val canvasSweepAngle = when {
            !counterclockwise && sweep >= 360F -> 360F
            counterclockwise && sweep <= -360F -> -360F
            !counterclockwise -> (sweep % 360F + 360F) % 360F
            else -> (sweep % 360F - 360F) % 360F
        }
        return Arc(x, y, radius, drawStartAngle, canvasSweepAngle)
    }
}
