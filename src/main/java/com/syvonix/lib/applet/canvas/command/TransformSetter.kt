/*
 * Replaces the current transform with six values from indices 0 to 5 instead of multiplying.
 */
package com.syvonix.lib.applet.canvas.command

internal object TransformSetter : (CanvasContext2D, FloatArray) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: FloatArray) {
        context2D.setTransform(t[0], t[1], t[2], t[3], t[4], t[5])
    }
}
