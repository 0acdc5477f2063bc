package com.syvonix.lib.applet.main

import android.app.Activity
import android.view.View
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import java.util.WeakHashMap

/**
 * Game views are kept per activity, so a game gets the same on-screen canvas on every request.
 */
object FinAppViews {

    private val pools = WeakHashMap<Activity, Pool>()

    fun getPool(activity: Activity): Pool = pools.getOrPut(activity) { Pool(activity) }

    class Pool(private val activity: Activity) {

        private val view by lazy { Canvas2DView(activity) }

        fun getView(): View = view
    }
}
