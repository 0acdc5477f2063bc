/*
 * Turns a drawCanvas parameter object into calls on a CanvasContext2D bound to one CanvasSurface.
 * draw looks up each action's method in the commands table, runs that Command's parse and then its
 * apply, and stops at the first error a parser reports. Unknown methods and non-object actions are
 * skipped. After all actions it calls postCanvas so the surface can show the result. The context
 * is created lazily and shared by draw and measure, so its path, paints and saved states carry
 * over from one draw call to the next.
 */
package com.syvonix.lib.applet.canvas.command

import android.graphics.Color
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.context.style.CanvasStyles
import com.syvonix.lib.applet.canvas.core.CanvasSurface
import com.syvonix.lib.applet.canvas.image.CanvasBitmap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs drawCanvas actions `[{method, data}]` at once on the canvas: each method has a parser of
 * its data and an applier that makes one [CanvasContext2D] call.
 */
open class CanvasCommands(private val canvas: CanvasSurface) {

    /**
     * Result.of always leaves error null; a parser that sets error makes draw return that text.
     */
    class Result<T>(val value: T?, val error: String? = null) {
        companion object {
            fun <T> of(value: T) = Result(value)
        }
    }

    data class ArcParams(val x: Float, val y: Float, val r: Float, val sAngle: Float, val eAngle: Float, val counterclockwise: Boolean)
    data class ArcToParams(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val r: Float)
    data class BezierCurveParams(val cp1x: Float, val cp1y: Float, val cp2x: Float, val cp2y: Float, val x: Float, val y: Float)
    data class PointParams(var x: Float, var y: Float)
    data class RectParams(val left: Float, val top: Float, val width: Float, val height: Float)
    data class ShadowParams(val offsetX: Float, val offsetY: Float, val blur: Float, val color: Int)
    class TextMetrics(val width: Float)

    /**
     * Pairs a parser with an applier of the same parameter type; the table stores Command<*>, and
     * run keeps parse and apply together so the types still match.
     */
    private class Command<T>(val parse: (JSONArray) -> Result<T>, val apply: (CanvasContext2D, T) -> Unit) {
        /**
         * apply runs only when the parser produced a value, but the error is returned either way,
         * so a result carrying both is applied and still stops draw.
         */
        fun run(context2D: CanvasContext2D, data: JSONArray): String? = parse(data).let { r -> r.value?.let { apply(context2D, it) }; r.error }
    }

    /**
     * Lazy, so the context and its paints and state stack are built on the first draw or measure.
     */
    private val context2D by lazy { CanvasContext2D(canvas) }

    /**
     * Reads every entry as a float, with missing or non-numeric ones as 0; the array length
     * follows the data, so [10, 20, 30, 40] gives four floats for quadraticCurveTo.
     */
    private val floats = { data: JSONArray -> Result.of(FloatArray(data.length()) { data.optDouble(it, 0.0).toFloat() }) }
    private val point = { data: JSONArray -> Result.of(PointParams(data.optDouble(0, 0.0).toFloat(), data.optDouble(1, 0.0).toFloat())) }
    private val number = { data: JSONArray -> Result.of(data.optDouble(0, 0.0).toFloat()) }
    private val none = { _: JSONArray -> Result.of(Unit) }
    /**
     * Entry 0 may be an [r, g, b, a] array or a colour string; parseColor decides which.
     */
    private val color = { data: JSONArray -> Result.of(parseColor(data.opt(0))) }

    /**
     * Keys are the method strings carried by actions. fillRect turns the parsed left, top, width
     * and height into a RectF, so [10, 20, 30, 40] gives RectF(10, 20, 40, 60), and
     * FillRectApplier turns it back into a width and height. setLineDash reads [dashArray,
     * offset], and a missing array gives no dashes. setShadow reads [offsetX, offsetY, blur,
     * colour], fillText reads [text, x, y] and putImageData reads an object at index 0.
     */
    private val commands: Map<String, Command<*>> = mapOf(
        "arc" to Command(ArcParser, ArcApplier),
        "arcTo" to Command(ArcToParser, ArcToApplier),
        "bezierCurveTo" to Command(BezierCurveParser, BezierCurveApplier),
        "quadraticCurveTo" to Command(floats) { c, f -> c.quadraticCurveTo(f[0], f[1], f[2], f[3]) },
        "rect" to Command(RectParser, RectApplier),
        "fillRect" to Command({ d: JSONArray -> RectParser(d).value!!.let { Result.of(RectF(it.left, it.top, it.left + it.width, it.top + it.height)) } }, FillRectApplier),
        "strokeRect" to Command(RectParser) { c, r -> c.strokeRect(r.left, r.top, r.width, r.height) },
        "clearRect" to Command(RectParser) { c, r -> c.clearRect(r.left, r.top, r.width, r.height) },
        "moveTo" to Command(point, MoveToApplier),
        "lineTo" to Command(point, LineToApplier),
        "translate" to Command(point, TranslateApplier),
        "scale" to Command(point, ScaleApplier),
        "rotate" to Command(number, RotateApplier),
        "setLineWidth" to Command(number, LineWidthSetter),
        "setTransform" to Command(TransformParser, TransformSetter),
        "transform" to Command(MatrixValueParser, TransformApplier),
        "setFont" to Command(TextParser, FontSetter),
        "setLineDash" to Command({ d: JSONArray -> Result.of(CanvasStyles.LineDashParams(floats(d.optJSONArray(0) ?: JSONArray()).value!!, d.optDouble(1, 0.0).toFloat())) }, LineDashSetter),
        "setShadow" to Command({ d: JSONArray -> Result.of(ShadowParams(d.optDouble(0, 0.0).toFloat(), d.optDouble(1, 0.0).toFloat(), d.optDouble(2, 0.0).toFloat(), parseColor(d.opt(3)))) }, ShadowSetter),
        "setFillStyle" to Command(color) { c, v -> c.setFillStyle(v) },
        "setStrokeStyle" to Command(color) { c, v -> c.setStrokeStyle(v) },
        "setGlobalAlpha" to Command(number) { c, v -> c.setGlobalAlpha(v) },
        "fillText" to Command({ d: JSONArray -> Result.of(d) }) { c, d -> c.fillText(d.optString(0), d.optDouble(1, 0.0).toFloat(), d.optDouble(2, 0.0).toFloat()) },
        "save" to Command(none) { c, _ -> c.save() },
        "restore" to Command(none) { c, _ -> c.restore() },
        "beginPath" to Command(none, PathBeginOp),
        "closePath" to Command(none, PathCloseOp),
        "fill" to Command(none, PathFillOp),
        "stroke" to Command(none, PathStrokeOp),
        "resetPath" to Command(none, PathResetOp),
        "putImageData" to Command({ d: JSONArray -> Result.of(d.optJSONObject(0) ?: JSONObject()) }) { c, d -> c.putImageData(d) },
    )

    /**
     * Returns the error of the first action that fails, or null; `reserve: false` clears the
     * canvas first.
     */
    open fun draw(param: JSONObject): String? {
        // When actions is missing or not an array, draw reports this itself and nothing is cleared
        // or posted.
        val actions = param.optJSONArray("actions") ?: return "actions is null"
        // reserve defaults to false, so earlier pixels are wiped before the new actions are drawn
        // unless the caller asks to keep them.
        if (!param.optBoolean("reserve", false)) context2D.clear()
        for (i in 0 until actions.length()) {
            val action = actions.optJSONObject(i) ?: continue
            val command = commands[action.optString("method")] ?: continue
            // An action without data gets an empty array, so its parser uses its defaults. The
            // first error returns at once and skips postCanvas, so actions already applied stay on
            // the canvas but are not posted.
            command.run(context2D, action.optJSONArray("data") ?: JSONArray())?.let { return it }
        }
        // Reached only when every action ran without an error.
        canvas.postCanvas()
        return null
    }

    /**
     * The base class has no pixels to read and always throws; capture forwards here, so it works
     * only where a subclass overrides snapshot.
     */
    open fun snapshot(x: Int, y: Int, w: Int, h: Int): CanvasBitmap = throw UnsupportedOperationException("snapshot")

    fun capture(x: Int, y: Int, w: Int, h: Int) = snapshot(x, y, w, h)

    /**
     * Only the width is measured, with the current fill paint, so the result follows the last
     * setFont.
     */
    fun measure(text: String) = TextMetrics(context2D.measureText(text))

    /**
     * An empty hook; CanvasView calls it after it replaces its drawing bitmap.
     */
    open fun onSizeChanged() {}

    /**
     * In parseColor, missing r, g and b in an array become 0 and a missing alpha becomes 255, so
     * [255, 0, 0] is opaque red. A string that Color.parseColor rejects, and any other type
     * including null, gives black.
     */
    companion object {
        /**
         * [r, g, b, a] with components 0-255, or a CSS colour name or #hex.
         */
        fun parseColor(value: Any?): Int = when (value) {
            is JSONArray -> Color.argb(value.optInt(3, 255), value.optInt(0), value.optInt(1), value.optInt(2))
            is String -> runCatching { Color.parseColor(value) }.getOrDefault(Color.BLACK)
            else -> Color.BLACK
        }
    }
}
