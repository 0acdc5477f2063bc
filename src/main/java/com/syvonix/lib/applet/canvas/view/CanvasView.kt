package com.syvonix.lib.applet.canvas.view

import android.app.Activity
import android.content.Context
import android.view.View
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.modules.ext.activity

// A canvas drawn by the framework; registered so the layout can find it by id.
class CanvasView(context: Context, val canvasId: String) : View(context) {

    init {
        tag = canvasId
        FinCanvasManager.obtain(context.activity as Activity).putCanvas(canvasId, this)
    }
}
