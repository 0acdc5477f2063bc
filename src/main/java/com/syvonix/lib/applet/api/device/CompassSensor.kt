/*
 * Computes a compass heading from accelerometer and magnetometer readings and pushes it, with the
 * latest accuracy label, to one listener. registerSensors subscribes this object to both sensors
 * at the normal rate. onSensorChanged stores the newest vector from whichever sensor fired, builds
 * a rotation matrix from the pair, and converts the azimuth to degrees from 0 to 360. The last
 * gravity and geomagnetic vectors and the accuracy string are shared state, updated from sensor
 * callbacks. pause, resume and release use the same listening and paused bookkeeping, so resume
 * restarts the sensors only if pause interrupted them.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class CompassSensor(
    private val activity: Activity
) : SensorEventListener {

    interface CompassListener {
        fun onCompassChanged(direction: Double, accuracy: String)
    }

    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var listener: CompassListener? = null
    /** Whether sensor updates are reported, such as for the onCompassChange API */
    private var reporting = false
    private var paused = false
    private var listening = false
    /**
     * Both vectors start at zero, and getRotationMatrix fails on them, so no heading is sent until
     * both sensors have reported while reporting is on.
     */
    private var gravity = floatArrayOf(0f, 0f, 0f)
    private var geomagnetic = floatArrayOf(0f, 0f, 0f)
    /**
     * Empty until the first onAccuracyChanged; it holds the label from whichever of the two
     * sensors changed last.
     */
    private var accuracy = ""

    fun setReporting(enabled: Boolean) {
        reporting = enabled
    }

    fun isAvailable(): Boolean {
        // Both sensors are required because the heading needs the gravity and geomagnetic vectors
        // together.
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
    }

    fun setListener(listener: CompassListener) {
        this.listener = listener
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        paused = listening
    }

    fun resume() {
        if (paused) {
            registerSensors()
        }
    }

    fun release() {
        listening = false
        pause()
        listener = null
    }

    fun registerSensors() {
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(this,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL)
        sensorManager?.registerListener(this,
            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            SensorManager.SENSOR_DELAY_NORMAL)
        paused = false
        listening = true
    }

    override fun onAccuracyChanged(sensor: Sensor, level: Int) {
        // Any level outside the five known constants maps to "unknow".
        accuracy = when(level) {
            SensorManager.SENSOR_STATUS_UNRELIABLE -> "unreliable"
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "low"
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "medium"
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "high"
            SensorManager.SENSOR_STATUS_NO_CONTACT -> "no-contact"
            else -> "unknow"
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!reporting) {
            // Readings that arrive while reporting is off are dropped without updating the stored
            // vectors.
            return
        }
        val sensor = event.sensor
        if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because the platform may reuse the event's array.
            gravity = event.values.clone()
        } else if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone()
        }
        val Rot = FloatArray(9)
        val orientation = FloatArray(3)
        // Returns false, and no heading is sent, when the gravity or field vector is too weak, as
        // at start.
        if (!SensorManager.getRotationMatrix(Rot, null, gravity, geomagnetic)) {
            return
        }
        SensorManager.getOrientation(Rot, orientation)
        // orientation[0] is the azimuth in -π..π; for example, -π/2 becomes 3π/2, which is 270
        // degrees.
        val direction = Math.toDegrees(normalizeAngle(orientation[0].toDouble()))
        listener?.onCompassChanged(direction, accuracy)
    }

    private fun normalizeAngle(angle: Double): Double {
        if (angle >= 0) {
            return angle
        }
        return Math.PI * 2 + angle
    }
}
