package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.content.Context

class OffScreenCanvasV8(val canvasId: String, val context: Context)
