/*
 * Holds canvas style parameter types, such as dash lengths with a start offset.
 */
package com.syvonix.lib.applet.canvas.context.style

object CanvasStyles {

    class LineDashParams(val dashes: FloatArray, val offset: Float = 0F)
}
