/*
 * Keeps one manager per activity, each mapping canvas ids to the CanvasSurface registered under
 * them. Surfaces register and unregister themselves by id, and offscreen canvases are created and
 * registered here. Managers live in a WeakHashMap keyed by activity, and each manager keeps only
 * the application context.
 */
package com.syvonix.lib.applet.canvas

import android.app.Activity
import com.syvonix.lib.applet.canvas.core.CanvasSurface
import com.syvonix.lib.applet.canvas.core.OffscreenCanvas2D
import java.util.WeakHashMap

/**
 * The command canvases of an activity, by canvas id.
 */
class FinCanvasManager private constructor(activity: Activity) {

    private val context = activity.applicationContext
    private val canvasMap = HashMap<String, CanvasSurface>()

    fun getCanvas(canvasId: String): CanvasSurface? = canvasMap[canvasId]

    fun register(canvas: CanvasSurface) {
        // A second canvas with the same id replaces the first.
        canvasMap[canvas.getCanvasId()] = canvas
    }

    fun unregister(canvas: CanvasSurface) {
        // Removes the entry only while the id still maps to this instance, so a replacement
        // registered under the same id stays.
        canvasMap.remove(canvas.getCanvasId(), canvas)
    }

    fun createOffscreenCanvas(canvasId: String, width: Int, height: Int) = register(OffscreenCanvas2D(context, canvasId, width, height))

    companion object {
        private val managers = WeakHashMap<Activity, FinCanvasManager>()

        @Synchronized
        fun getInstance(activity: Activity): FinCanvasManager = managers.getOrPut(activity) { FinCanvasManager(activity) }
    }
}
