package com.syvonix.lib.applet.canvas.command

import com.syvonix.lib.applet.canvas.context.style.CanvasStyles
import com.syvonix.lib.applet.modules.log.FLog

internal object LineDashSetter : (CanvasContext2D, CanvasStyles.LineDashParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: CanvasStyles.LineDashParams) {
        // An empty list goes back to solid lines; a single entry is no pattern
        if (t.dashes.size != 1) {
            context2D.setLineDash(t)
        } else {
            // One entry: the context is left untouched and only a warning is logged.
            FLog.w("WebCanvasContext2D", "lineDash illegal arguments")
        }
    }
}
