/*
 * Applies the four shadow settings in one step, first the X and Y offsets, then blur, then color,
 * each through its own context setter.
 */
package com.syvonix.lib.applet.canvas.command

internal object ShadowSetter : (CanvasContext2D, CanvasCommands.ShadowParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: CanvasCommands.ShadowParams) {
        context2D.setShadowOffsetX(t.offsetX)
        context2D.setShadowOffsetY(t.offsetY)
        context2D.setShadowBlur(t.blur)
        context2D.setShadowColor(t.color)
    }
}
