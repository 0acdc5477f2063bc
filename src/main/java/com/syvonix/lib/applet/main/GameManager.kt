/*
 * Keeps one instance per activity, held weakly by that activity. setup stores and starts the game
 * service. attachTo adds the activity's shared game canvas to a parent and remembers the parent.
 * capturePicture then draws that parent into a new bitmap.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.service.GameService
import java.util.WeakHashMap

/**
 * Runs a game applet's service in its activity.
 */
class GameManager private constructor() {

    private var service: GameService? = null

    private var container: ViewGroup? = null

    fun setup(service: GameService, apisManager: ApisManager) {
        this.service = service
        service.start()
    }

    /**
     * Shows the game's on-screen canvas in [parent].
     */
    fun attachTo(parent: ViewGroup) {
        container = parent
        // parent.context must be an Activity, or the cast throws.
        parent.addView(FinAppViews.getPool(parent.context as Activity).getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun capturePicture(reloadSubPage: Boolean, onGet: (Bitmap?) -> Unit) {
        // A parent with zero width or height, or no attachTo call yet, gives null to onGet.
        val view = container?.takeIf { it.width > 0 && it.height > 0 }
        onGet(view?.let { Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888).also { b -> it.draw(Canvas(b)) } })
    }

    companion object {
        private val managers = WeakHashMap<Activity, GameManager>()

        fun getInstance(activity: Activity): GameManager = managers.getOrPut(activity) { GameManager() }
    }
}
