/*
 * Supplies the path part of the 2D method table: each entry turns a method's JSON arguments into a
 * step that edits the context's shared Path during replay. Simple commands read their numbers once
 * when parsed, and last follows the end point for arcTo. fillPath and clipPath parse a nested
 * action list into a group that resets the path first unless it starts with beginPath and ends
 * with the fill or clip; strokePath goes through PathStepFactory. The companion holds the arc
 * geometry.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.Arc
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.Transform
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import org.json.JSONArray
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * The path methods: each builds on the context's current path; strokePath, fillPath and clipPath
 * hold a list of them and end with the stroke, fill or clip.
 */
internal class PathFactoryMapInitializer(val context: Canvas2DContext) : () -> Map<String, OnDrawActionFactory> {

    /**
     * Updated as steps draw, not when parsed, so arcTo sees the point of the step before it in
     * draw order; onDraw does not reset it.
     */
    private val last = PointF()

    /**
     * Missing or non-numeric arguments become NaN; an index past the array's end throws when the
     * step draws.
     */
    private fun pathStep(block: (Path, FloatArray) -> Unit) = context.factory { _, data ->
        val f = FloatArray(data.length()) { data.optDouble(it).toFloat() }
        context.thePath { _, _, path -> block(path, f) }
    }

    /**
     * Example: fillPath with [moveTo, lineTo] becomes [reset, moveTo, lineTo, fill]; the reset is
     * skipped only when the first parsed step's name is beginPath.
     */
    private fun group(end: (Canvas, MyPaint, Path) -> Unit) = context.factory { method, data ->
        val steps = ArrayList(context.parse(data))
        if (steps.firstOrNull()?.name != "beginPath") steps.add(0, context.thePath { _, _, path -> path.reset() })
        steps.add(context.thePath(end))
        DrawStepGroup(steps).apply { name = method }
    }

    /**
     * moveTo, lineTo and the curves store their end point in last, while rect stores its top-left
     * corner. arc builds its Arc once via ArcArgument, and state only stores its Transform in
     * onDrawStates.lastState.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> = mapOf(
        "beginPath" to pathStep { path, _ -> path.reset() },
        "closePath" to pathStep { path, _ -> path.close() },
        "moveTo" to pathStep { path, f -> path.moveTo(f[0], f[1]); last.set(f[0], f[1]) },
        "lineTo" to pathStep { path, f -> path.lineTo(f[0], f[1]); last.set(f[0], f[1]) },
        "rect" to pathStep { path, f -> path.addRect(f[0], f[1], f[0] + f[2], f[1] + f[3], Path.Direction.CW); last.set(f[0], f[1]) },
        "quadraticCurveTo" to pathStep { path, f -> path.quadTo(f[0], f[1], f[2], f[3]); last.set(f[2], f[3]) },
        "bezierCurveTo" to pathStep { path, f -> path.cubicTo(f[0], f[1], f[2], f[3], f[4], f[5]); last.set(f[4], f[5]) },
        "arcTo" to pathStep { path, f -> arcTo(path, last, f[0], f[1], f[2], f[3], f[4]) },
        "arc" to context.factory { _, data ->
            CreateExtraAction.builder(ArcArgument(data)).onDraw { _, _, arc -> addArc(context.path, arc) }.createStep(context)
        },
        "state" to context.factory { _, data ->
            CreateExtraAction.builder {
                // Missing entries give the identity matrix: a and d default to 1, the rest to 0.
                // Example: [2] gives scaleX 2, scaleY 1, no skew or translation.
                val f = FloatArray(6) { data.optDouble(it, if (it == 0 || it == 3) 1.0 else 0.0).toFloat() }
                // Arguments are read in the order a, d, b, c, e, f, so b becomes skewX and c
                // becomes skewY.
                Transform(f[0], f[3], f[1], f[2], f[4], f[5], Matrix())
            }.onDraw { _, _, state -> context.onDrawStates.lastState = state }.createStep(context)
        },
        "strokePath" to context.factory(PathStepFactory(this)),
        "fillPath" to group { canvas, paint, path -> canvas.drawPath(path, paint.toFillPaint()) },
        "clipPath" to group { canvas, _, path -> canvas.clipPath(path) },
    )

    companion object {

        // Path.arcTo treats the sweep modulo 360, so a full circle in one call would vanish; two
        // half sweeps keep it. With forceMoveTo false the arc joins the current point by a line.
        fun addArc(path: Path, arc: Arc) {
            val oval = RectF(arc.x - arc.radius, arc.y - arc.radius, arc.x + arc.radius, arc.y + arc.radius)
            if (abs(arc.sweepAngle) >= 360F) {
                path.arcTo(oval, arc.startAngle, arc.sweepAngle / 2, false)
                path.arcTo(oval, arc.startAngle + arc.sweepAngle / 2, arc.sweepAngle / 2, false)
            } else {
                path.arcTo(oval, arc.startAngle, arc.sweepAngle, false)
            }
        }

        /**
         * The arc of radius r touching the line from the current point to (x1, y1) and the line
         * from (x1, y1) to (x2, y2).
         */
        fun arcTo(path: Path, last: PointF, x1: Float, y1: Float, x2: Float, y2: Float, r: Float) {
            // a1 and a2 are the directions from the corner (x1, y1) back to the current point and
            // on to (x2, y2); half is half the angle between them.
            val a1 = atan2(last.y - y1, last.x - x1)
            val a2 = atan2(y2 - y1, x2 - x1)
            val half = (a2 - a1) / 2
            // The tangent points lie this far from the corner along each line. Example: a right
            // angle gives half 45 degrees, so distance equals r.
            val distance = r / tan(abs(half))
            // Zero radius, or lines that fold back so half is 0, give no usable tangent point; the
            // path then just runs to the corner.
            if (r == 0F || distance.isNaN() || distance.isInfinite()) {
                path.lineTo(x1, y1)
                last.set(x1, y1)
                return
            }
            val t1x = x1 + distance * cos(a1)
            val t1y = y1 + distance * sin(a1)
            val t2x = x1 + distance * cos(a2)
            val t2y = y1 + distance * sin(a2)
            // The centre sits on the bisector of the two directions, r / sin(|half|) from the
            // corner.
            val bisector = a1 + half
            val centre = r / sin(abs(half))
            val cx = x1 + centre * cos(bisector)
            val cy = y1 + centre * sin(bisector)
            val start = Math.toDegrees(atan2(t1y - cy, t1x - cx).toDouble()).toFloat()
            var sweep = Math.toDegrees(atan2(t2y - cy, t2x - cx).toDouble()).toFloat() - start
            // Wrapping into -180 to 180 draws the shorter arc between the tangent points. Example:
            // start 170 and end -170 give -340, wrapped to 20.
            if (sweep > 180) sweep -= 360 else if (sweep < -180) sweep += 360
            path.lineTo(t1x, t1y)
            path.arcTo(RectF(cx - r, cy - r, cx + r, cy + r), start, sweep, false)
            // A later arcTo continues from the second tangent point.
            last.set(t2x, t2y)
        }
    }
}
