package com.syvonix.lib.applet.page.components.canvas

interface ICanvas {

    val canvasId: String

    val widthDp: Float

    val heightDp: Float
}
