/*
 * Serves any canvas call that has no dedicated factory by producing a step that keeps the call as
 * unsupported.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.UnsupportedAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class UnsupportedPaintFactory(private val initializer: PaintFactoryMapInitializer) :
        (String, JSONArray) -> DrawStep {

    /**
     * The method name and raw data are wrapped unchanged in UnsupportedAction rather than parsed.
     */
    override fun invoke(method: String, data: JSONArray): DrawStep {
        // TODO: 实现其它API
        return initializer.context.newStep(UnsupportedAction(method, data))
    }
}
