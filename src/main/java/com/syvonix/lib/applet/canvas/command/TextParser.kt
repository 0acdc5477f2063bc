/*
 * Takes the first JSON array entry as a string, using optString's default when it is missing.
 */
package com.syvonix.lib.applet.canvas.command

import org.json.JSONArray

internal object TextParser : (JSONArray) -> CanvasCommands.Result<String> {

    override fun invoke(data: JSONArray): CanvasCommands.Result<String> {
        return CanvasCommands.Result.of(data.optString(0))
    }
}
