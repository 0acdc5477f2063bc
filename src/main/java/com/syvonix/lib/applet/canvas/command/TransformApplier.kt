/*
 * Multiplies the current transform by six values, read from indices 0 to 5 in order.
 */
package com.syvonix.lib.applet.canvas.command

internal object TransformApplier : (CanvasContext2D, FloatArray) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: FloatArray) {
        context2D.transform(t[0], t[1], t[2], t[3], t[4], t[5])
    }
}
