package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import kotlin.math.roundToInt

class WindowInfoHelper(private val host: Host) {

    // Sizes are in dp; the window is the activity's decor view, the screen its display metrics.
    fun windowSize(): JSONObject {
        val metrics = host.activity.resources.displayMetrics
        val decorView = host.activity.window.decorView
        val density = metrics.density
        return JSONObject()
            .put("windowWidth", (decorView.width / density).roundToInt())
            .put("windowHeight", (decorView.height / density).roundToInt())
            .put("screenWidth", (metrics.widthPixels / density).roundToInt())
            .put("screenHeight", (metrics.heightPixels / density).roundToInt())
    }
}
