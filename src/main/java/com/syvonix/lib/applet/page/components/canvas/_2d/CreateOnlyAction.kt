/*
 * Adapts a single callback into a draw action that acts only when the step is created, and passes
 * it the paint.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter

/**
 * 只有 onCreate
 */
class CreateOnlyAction(private val onCreateCallback: (paint: MyPaint) -> Unit) :
    OnDrawActionAdapter() {

    override fun onCreate(paint: MyPaint) {
        onCreateCallback(paint)
    }
}
