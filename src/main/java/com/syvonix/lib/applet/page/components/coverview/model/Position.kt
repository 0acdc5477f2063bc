/*
 * A rectangle made of optional width, height, left and top floats, all null by default.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Position(
    val width: Float? = null,
    val height: Float? = null,
    val left: Float? = null,
    val top: Float? = null
)
