/*
 * Keeps one canvas registry per FinAppHomeActivity, cached in a static map and reached through
 * obtain. 2D canvases are created and stored by id in canvasMap. Game apps use a separate map: the
 * first canvas requested is a pooled on-screen view, and later ones are off-screen canvases. Both
 * maps are cleared when the activity is destroyed. For non-game apps, createCanvas must run before
 * getCanvas for the same id.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.view.View
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppViews
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvasV8
import com.syvonix.lib.applet.utils.CacheUtils

class CanvasManager private constructor(private val activity: FinAppHomeActivity) {

    companion object {

        private const val TAG = "CanvasManager"

        /**
         * Static, so the same manager is returned for repeated obtain calls with the same
         * activity.
         */
        private val canvasManagerCache = HashMap<String, CanvasManager>()

        fun obtain(activity: FinAppHomeActivity): CanvasManager {
            return CacheUtils.getOrCreate(activity, canvasManagerCache) { CanvasManager(it) }
        }
    }

    private val canvasMap = HashMap<String, View>()
    private val gameCanvasMap = HashMap<String, Any>()

    init {
        // Clearing on destroy drops the manager's references to the views once the activity ends.
        activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                canvasMap.clear()
                gameCanvasMap.clear()
            }
        })
    }

    fun createCanvas(canvasId: String, type: String?): View {
        FLog.d(TAG, "createCanvas canvasId=$canvasId type=$type")
        if ("webgl".equals(type, true)) {
            TODO("createCanvas for webgl is not supported yet")
        }
        val canvas = Canvas2DView(activity)
        canvas.tag = canvasId
        canvasMap[canvasId] = canvas
        return canvas
    }

    fun destroyCanvas(canvasId: String) {
        // An unknown id removes nothing and releases nothing.
        val canvas = canvasMap.remove(canvasId)
        if (canvas is Canvas2DView) {
            canvas.canvasContext.release()
        }
    }

    fun getCanvas(canvasId: String): Any {
        // Game apps skip canvasMap entirely and use the lazily filled game map.
        if (activity.container.finAppInfo.isGame) {
            return getGameCanvas(canvasId)
        }
        FLog.d(TAG, "getCanvas canvasId=$canvasId")
        // Throws if the id was never created, or if the stored view does not implement ICanvas.
        return canvasMap[canvasId]!! as ICanvas
    }

    private fun getGameCanvas(canvasId: String): Any {
        return if (gameCanvasMap.isEmpty()) {
            // The first game canvas is the on-screen view; later ones are off-screen
            (FinAppViews.getPool(activity).getView() as View).apply {
                tag = canvasId
                gameCanvasMap[canvasId] = this
            }
        } else {
            // A repeated id returns the same object. For example, "a" first gets the pooled view,
            // "b" then gets an OffScreenCanvasV8, and "a" again gets that same view.
            if (gameCanvasMap.containsKey(canvasId)) {
                gameCanvasMap[canvasId]!!
            } else {
                OffScreenCanvasV8(canvasId, activity).apply {
                    gameCanvasMap[canvasId] = this
                }
            }
        }
    }
}
