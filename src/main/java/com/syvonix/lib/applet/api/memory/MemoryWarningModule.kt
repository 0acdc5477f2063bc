/*
 * Lets script code switch memory warnings on or off through the onMemoryWarning call. An enable
 * flag of true registers a trim-memory listener on the host activity, anything else unregisters
 * it, and the callback succeeds in both cases. The registered flag guards both directions, so
 * repeated enables or disables do nothing, and onDestroy unregisters. When the system trims
 * memory, the listener reduces the level to one of three values and sends it as JSON named
 * onMemoryWarningCallback to the service bridge.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class MemoryWarningModule(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "onMemoryWarning"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event   param: $param ")

        when (event) {
            "onMemoryWarning" ->  {
                // optBoolean yields false when enable is missing, so a call without it disables
                // the warnings.
                if (param.optBoolean("enable")) {
                    registerCallbacks()
                } else {
                    unregisterCallbacks()
                }
                callback.onSuccess(null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterCallbacks()
    }

    /**
     * Keeps each registerComponentCallbacks matched by a single unregisterComponentCallbacks for
     * the one lazily created listener.
     */
    private var registered = false

    private val memoryWarningCallbacks: TrimMemoryCallbacks by lazy {
        TrimMemoryCallbacks()
    }

    private fun registerCallbacks() {
        if (!registered) {
            host.activity.registerComponentCallbacks(memoryWarningCallbacks)
            registered = true
        }
    }

    private fun unregisterCallbacks() {
        if (registered) {
            host.activity.unregisterComponentCallbacks(memoryWarningCallbacks)
            registered = false
        }
    }

    private inner class TrimMemoryCallbacks : EmptyComponentCallbacks() {
        override fun onTrimMemory(level: Int) {
            FLog.d(TAG, "onTrimMemory: $level")
            // Collapse the system trim level into 5, 10 or 15
            var levelToSend = ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
            // Trace: level 5 stays 5, level 10 passes only the first check and sends 10, and
            // TRIM_MEMORY_UI_HIDDEN (20) passes both checks and sends 15.
            if (level > ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
                levelToSend = ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                if (level > ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                    levelToSend = ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                }
            }

            val dataStr = JSONObject().apply {
                put("level", levelToSend)
            }.toString()
            host.sendToServiceJSBridge("onMemoryWarningCallback", dataStr, 0)
        }

    }

    companion object {

        private const val TAG = "MemoryWarningModule"
    }
}
