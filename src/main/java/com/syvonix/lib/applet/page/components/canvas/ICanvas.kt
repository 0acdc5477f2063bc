/*
 * Declares the two sides of a page canvas: ICanvas gives its ID, size in dp, a pixel snapshot and
 * a redraw request, while ICanvasContext points back to its canvas and by default reports a 2D
 * context, not lost, with no V8 runtime.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.graphics.Bitmap
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.graphics.canvas.ContextAttributes
import org.json.JSONObject

interface ICanvas {

    val canvasId: String

    val canvasContext: ICanvasContext

    val widthDp: Float

    val heightDp: Float

    /**
     * A copy of what the canvas shows, in pixels.
     */
    val bitmap: Bitmap

    fun getContext(type: String, arguments: JSONObject?): ICanvasContext

    fun renderer()
}

interface ICanvasContext {

    val iCanvas: ICanvas

    fun isContextLost(): Boolean = false

    val canvasType: Type get() = Type.TWO_D

    val contextAttributes: ContextAttributes get() = ContextAttributes()

    fun initV8Runtime(v8: V8) {}

    fun isV8RuntimeInitialized(): Boolean = false

    enum class Type { TWO_D, WEBGL }
}
