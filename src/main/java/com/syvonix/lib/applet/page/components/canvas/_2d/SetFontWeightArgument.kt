/*
 * Supplies the first element of the call's data as the font weight text.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import org.json.JSONArray

internal class SetFontWeightArgument(
        private val data: JSONArray
) : () -> String {
    override fun invoke(): String {
        return data.optString(0)
    }
}
