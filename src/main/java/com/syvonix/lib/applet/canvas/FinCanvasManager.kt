package com.syvonix.lib.applet.canvas

import android.app.Activity
import java.util.WeakHashMap

class FinCanvasManager private constructor() {

    private val canvasMap = HashMap<String, Any>()

    fun getCanvas(canvasId: String): Any? = canvasMap[canvasId]

    fun putCanvas(canvasId: String, canvas: Any) {
        canvasMap[canvasId] = canvas
    }

    companion object {
        private val managers = WeakHashMap<Activity, FinCanvasManager>()

        // One manager per activity.
        @Synchronized
        fun obtain(activity: Activity): FinCanvasManager = managers.getOrPut(activity) { FinCanvasManager() }
    }
}
