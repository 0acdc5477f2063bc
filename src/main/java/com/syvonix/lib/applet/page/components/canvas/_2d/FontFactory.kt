/*
 * Turns a font call into a draw step that takes the pixel size from a font string and sets it as
 * the paint's text size.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class FontFactory(private val initializer: PaintFactoryMapInitializer) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return CreateExtraAction.builder {
            val font = data.optString(0, "")
            // The string is split on spaces and the last token that is wholly digits followed by
            // "px" is kept. For example, "bold 16px serif" gives 16F. If no token matches, as with
            // "16.5px" or an empty string, the result is -1F.
            font.trim().split(" ").filter { it.isNotEmpty() }.findLast { s ->
                s.matches(Regex("\\d+px"))
            }?.replace("px", "", true)?.toFloat() ?: -1F
        }.onDraw { context, paint, data ->
            if (data > 0) {
                // The positive-only check means the -1F result leaves textSize unchanged.
                paint.textSize = data
            }
        }.createStep(initializer.context)
    }
}
