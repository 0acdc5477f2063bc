/*
 * Exposes accelerometer control to script callers through three named events, and relays readings
 * back as onAccelerometerChange messages. invoke dispatches on the event name. Starting checks
 * that a sensor exists, starts it with the requested interval, then installs a listener that
 * negates each axis and sends the result as JSON through host.sendToServiceJSBridge. Readings flow
 * only after enableAccelerometer turns reporting on. Lifecycle callbacks pause, resume or release
 * the sensor only once the lazy handler exists, so a page that never used the accelerometer never
 * builds one.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AccelerometerApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val TAG = "InnerApi"
    }

    /**
     * The Lazy object is kept so that the lifecycle hooks can test isInitialized() without
     * triggering construction.
     */
    private val accelerometerHandlerLazy = lazy { AccelerometerSensor(host.activity) }
    private val accelerometerHandler by accelerometerHandlerLazy

    private fun startAccelerometer(param: JSONObject, callback: ICallback) {
        if (accelerometerHandler.isAvailable()) {
            // A missing interval key gives an empty string, which the sensor's mode mapping treats
            // like "normal".
            val interval = param.optString("interval") ?: "normal"
            accelerometerHandler.startListening(interval)
            registerAccelerometerListener()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun registerAccelerometerListener() {
        accelerometerHandler.setListener(object : AccelerometerSensor.AccelerometerListener {
            override fun onAccelerometerChanged(x: Float, y: Float, z: Float) {
                // Each axis is negated before sending; for example, a scaled reading of x = 0.98
                // goes out as -0.98.
                val res = JSONObject()
                    .put("x", -x)
                    .put("y", -y)
                    .put("z", -z)
                host.sendToServiceJSBridge("onAccelerometerChange", res.toString(), 0, null)
            }
        })
    }

    override fun apis(): Array<String> {
        return arrayOf("startAccelerometer", "stopAccelerometer", "enableAccelerometer")
    }


    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event")
        when (event) {
            "startAccelerometer" -> {
                startAccelerometer(param, callback)
            }
            "stopAccelerometer" -> {
                // Release drops the listener, so a later start installs a new one through
                // registerAccelerometerListener.
                accelerometerHandler.release()
                callback.onSuccess(null)
            }
            "enableAccelerometer" -> {
                // optBoolean reads a missing key as false, so an absent flag switches reporting
                // off.
                val enable = param.optBoolean("enable")
                accelerometerHandler.setReporting(enable)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (accelerometerHandlerLazy.isInitialized()) accelerometerHandler.release()
    }

    override fun onPause() {
        super.onPause()
        if (accelerometerHandlerLazy.isInitialized()) accelerometerHandler.pause()
    }

    override fun onResume() {
        super.onResume()
        if (accelerometerHandlerLazy.isInitialized()) accelerometerHandler.resume()
    }
}
