package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas.ICanvas

open class Canvas2DContext(val iCanvas: ICanvas) {

    /**
     * The context holds no drawing resources yet, so there is nothing to free.
     */
    fun release() {}
}
