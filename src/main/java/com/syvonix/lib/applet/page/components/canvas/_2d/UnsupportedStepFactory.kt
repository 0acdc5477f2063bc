/*
 * Wraps a call's method name and raw JSON arguments in an UnsupportedAction and returns it as a
 * canvas2D step.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class UnsupportedStepFactory(private val factory: CanvasFactoryMapProvider) : (String, JSONArray) -> DrawStep {
    override operator fun invoke(method: String, data: JSONArray): DrawStep {
        return factory.canvas2D.newStep(Canvas2DContext.UnsupportedAction(method, data))
    }
}
