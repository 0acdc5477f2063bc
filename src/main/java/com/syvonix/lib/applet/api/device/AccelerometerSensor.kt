/*
 * Wraps the platform accelerometer for one activity and keeps registration state across lifecycle
 * changes. startListening picks a sampling delay from a mode string and registers this object with
 * the SensorManager. onSensorChanged then scales each axis down by ten and hands it to the single
 * listener, but only while reporting is true. listening records that a registration is wanted, and
 * paused records that pause interrupted one, so resume re-registers only in that case. release
 * clears listening before pausing, which leaves paused false, so a later resume does not restart
 * the sensor.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class AccelerometerSensor(
    private val mActivity: Activity
) : SensorEventListener {

    companion object {
        private const val SENSOR_MODE_NORMAL = "normal"
        private const val SENSOR_MODE_GAME = "game"
        private const val SENSOR_MODE_UI = "ui"
    }

    interface AccelerometerListener {
        fun onAccelerometerChanged(x: Float, y: Float, z: Float)
    }

    /**
     * Null when the service is absent; every call through it is then skipped, and isAvailable
     * returns false.
     */
    private val sensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var listener: AccelerometerListener? = null
    /** Whether sensor updates are reported, such as for the onAccelerometerChange API */
    private var reporting = false
    private var paused = false
    private var listening = false
    private var samplingDelay = SensorManager.SENSOR_DELAY_NORMAL

    fun setReporting(enabled: Boolean) {
        reporting = enabled
    }

    fun isAvailable(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    fun startListening(type: String) {
        setSamplingMode(type)
        registerSensor()
    }

    fun setListener(listener: AccelerometerListener) {
        this.listener = listener
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Copies listening so resume knows whether to restart; pausing an idle sensor leaves
        // paused false.
        paused = listening
    }

    /**
     * Re-registers only a sensor that was listening when pause() ran, using the last sampling
     * delay.
     */
    fun resume() {
        if (paused) {
            registerSensor()
        }
    }

    fun release() {
        listening = false
        pause()
        listener = null
    }

    private fun setSamplingMode(signal: String) {
        // Unknown strings, including an empty one, fall back to the normal delay; "game" gives the
        // fastest rate of the three modes.
        samplingDelay = when (signal) {
            SENSOR_MODE_GAME -> SensorManager.SENSOR_DELAY_GAME
            SENSOR_MODE_UI -> SensorManager.SENSOR_DELAY_UI
            SENSOR_MODE_NORMAL -> SensorManager.SENSOR_DELAY_NORMAL
            else -> SensorManager.SENSOR_DELAY_NORMAL
        }
    }

    private fun registerSensor() {
        // Unregistering first avoids a double registration when startListening runs twice, so the
        // new delay replaces the old one.
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            samplingDelay
        )
        paused = false
        listening = true
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The registration stays active while reporting is off; events still arrive and are
        // discarded here.
        if (!reporting) {
            return
        }
        event.let {
            // A missing component becomes 0f for that axis.
            val x = it.values?.getOrNull(0) ?: 0f
            val y = it.values?.getOrNull(1) ?: 0f
            val z = it.values?.getOrNull(2) ?: 0f
            // Dividing by ten turns, for example, 9.81 m/s² into 0.981, roughly units of one g.
            listener?.onAccelerometerChanged(x / 10, y / 10, z / 10)
        }
    }
}
