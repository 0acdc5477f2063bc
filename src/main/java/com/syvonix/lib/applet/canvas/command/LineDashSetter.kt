package com.syvonix.lib.applet.canvas.command

import com.syvonix.lib.applet.canvas.context.style.CanvasStyles
import com.syvonix.lib.applet.modules.log.FLog

internal object LineDashSetter : (CanvasContext2D, CanvasStyles.LineDashParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: CanvasStyles.LineDashParams) {
        // A dash pattern needs at least two entries
        if (t.dashes.size >= 2) {
            context2D.setLineDash(t)
        } else {
            // Fewer than two entries: the context is left untouched and only a warning is logged.
            FLog.w("WebCanvasContext2D", "lineDash illegal arguments")
        }
    }
}
