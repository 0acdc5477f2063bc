package com.syvonix.lib.applet.canvas.command

import com.syvonix.lib.applet.canvas.context.style.CanvasStyles

internal object LineDashSetter : (CanvasContext2D, CanvasStyles.LineDashParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: CanvasStyles.LineDashParams) {
        // An empty list goes back to solid lines
        if (t.dashes.size % 2 == 0) {
            context2D.setLineDash(t)
        } else {
            // An odd list is repeated once, as canvas does, so [5] dashes as [5, 5].
            context2D.setLineDash(CanvasStyles.LineDashParams(t.dashes + t.dashes, t.offset))
        }
    }
}
