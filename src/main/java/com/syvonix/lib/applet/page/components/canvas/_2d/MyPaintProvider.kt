/*
 * Supplies a new MyPaint instance on every call.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal object MyPaintProvider : () -> MyPaint {
    override fun invoke(): MyPaint = MyPaint()
}
