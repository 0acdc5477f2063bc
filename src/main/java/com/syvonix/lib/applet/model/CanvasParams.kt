/*
 * A canvas description whose fields all default, so it can be built with no arguments.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

data class CanvasParams(
    val canvasId: String? = null,
    val type: String? = null,
    val isNewCanvasSupported: Boolean = false,
    val position: Position = Position()
)
