/*
 * Wraps a lambda as an OnDrawActionFactory, so a draw step can be defined inline next to its
 * method name.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import org.json.JSONArray

class BlockDrawActionFactory(
    private val block: (method: String, data: JSONArray) -> DrawStep
) : OnDrawActionFactory {

    override fun create(method: String, data: JSONArray): DrawStep {
        return block(method, data).apply {
            // Tags each returned step with the method that built it.
            name = method
        }
    }

}
