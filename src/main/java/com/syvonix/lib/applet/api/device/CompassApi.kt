/*
 * Exposes compass control to script callers and relays headings back as onCompassChange messages
 * holding a direction in degrees and an accuracy label. invoke dispatches on the event name. Start
 * registers the accelerometer and magnetometer, only if both exist, and installs a listener that
 * turns each reading into JSON. Stop releases both sensors, and enableCompass sets whether
 * readings are reported at all. The handler is built lazily on first use, and the lifecycle hooks
 * touch it only after that, so pause and resume never construct it.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class CompassApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val TAG = "InnerApi"
    }

    private val compassHandlerLazy = lazy { CompassSensor(host.activity) }
    private val compassHandler by compassHandlerLazy

    private fun startCompass(callback: ICallback) {
        if (compassHandler.isAvailable()) {
            // Registration comes before the listener is set; headings reach it only after
            // enableCompass(true) turns reporting on.
            compassHandler.registerSensors()
            registerCompassListener()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun registerCompassListener() {
        compassHandler.setListener(object : CompassSensor.CompassListener {
            override fun onCompassChanged(direction: Double, accuracy: String) {
                val res = JSONObject()
                        .put("direction", direction)
                        .put("accuracy", accuracy)
                host.sendToServiceJSBridge("onCompassChange", res.toString(), 0)
            }
        })
    }

    override fun apis(): Array<String> {
        return arrayOf("startCompass", "stopCompass", "enableCompass")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event")
        when (event) {
            "startCompass" -> {
                startCompass(callback)
            }
            "stopCompass" -> {
                // Release drops the listener, so each startCompass installs a new one.
                compassHandler.release()
                callback.onSuccess(null)
            }
            "enableCompass" -> {
                // A missing enable key reads as false and switches reporting off.
                val enable = param.optBoolean("enable")
                compassHandler.setReporting(enable)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (compassHandlerLazy.isInitialized()) compassHandler.release()
    }

    override fun onPause() {
        super.onPause()
        // Pausing unregisters both sensors; resume re-registers them only if they were listening.
        if (compassHandlerLazy.isInitialized()) compassHandler.pause()
    }

    override fun onResume() {
        super.onResume()
        if (compassHandlerLazy.isInitialized()) compassHandler.resume()
    }
}
