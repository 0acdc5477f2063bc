/*
 * Passes a font string to the context without any parsing here.
 */
package com.syvonix.lib.applet.canvas.command

internal object FontSetter : (CanvasContext2D, String) -> Unit {

    override fun invoke(context2D: CanvasContext2D, value: String) {
        context2D.setFont(value)
    }
}
