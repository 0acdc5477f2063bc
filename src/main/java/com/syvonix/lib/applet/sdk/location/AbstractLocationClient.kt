/*
 * Base for location clients: tracks whether updates are running and converts coordinates between
 * WGS84, GCJ02 and BD09. Every conversion goes through GCJ02: the source is turned into GCJ02
 * first and then into the target. Subclasses call onStartLocation once they start and may extend
 * stopLocation, and destroy always stops first.
 */
package com.syvonix.lib.applet.sdk.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

abstract class AbstractLocationClient(
    val singleUpdate: Boolean,
    val allowCache: Boolean,
    val highAccuracy: Boolean,
    val coordType: CoordType?,
    val callback: LocationCallback
) {
    /**
     * The setter is private, so only onStartLocation and stopLocation change this flag.
     */
    var isStarted = false
        private set

    abstract fun startLocation()

    protected fun onStartLocation() {
        isStarted = true
    }

    open fun stopLocation() {
        isStarted = false
    }

    open fun destroy() {
        stopLocation()
    }

    fun convertCoordinate(coordinate: Coordinate, from: CoordType, to: CoordType): Coordinate {
        // When the systems match, the input object itself is returned.
        if (from == to) return coordinate
        val gcj = when (from) {
            CoordType.WGS84 -> wgsToGcj(coordinate)
            CoordType.BD09 -> bdToGcj(coordinate)
            CoordType.GCJ02 -> coordinate
        }
        return when (to) {
            // WGS84 is estimated by subtracting the offset that wgsToGcj would add at the GCJ02
            // point. If that offset is +0.002 in latitude, the result's latitude is gcj.latitude -
            // 0.002.
            CoordType.WGS84 -> wgsToGcj(gcj).let { Coordinate(2 * gcj.latitude - it.latitude, 2 * gcj.longitude - it.longitude) }
            CoordType.BD09 -> gcjToBd(gcj)
            CoordType.GCJ02 -> gcj
        }
    }

    private fun wgsToGcj(c: Coordinate): Coordinate {
        // Points outside this longitude and latitude box get no offset and come back unchanged, so
        // the WGS84 estimate also returns them as they are.
        if (c.longitude !in 72.004..137.8347 || c.latitude !in 0.8293..55.8271) return c
        val x = c.longitude - 105.0
        val y = c.latitude - 35.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
                (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
                (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        // dLat and dLng are scaled into degrees by curvature terms built from A and EE at this
        // latitude.
        val radLat = c.latitude / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrt(magic)) * PI)
        dLng = dLng * 180.0 / (A / sqrt(magic) * cos(radLat) * PI)
        return Coordinate(c.latitude + dLat, c.longitude + dLng)
    }

    private fun gcjToBd(c: Coordinate): Coordinate {
        // z and theta are the point's polar radius and angle, each nudged by a small latitude- or
        // longitude-dependent term before the fixed shift is added.
        val z = sqrt(c.longitude * c.longitude + c.latitude * c.latitude) + 0.00002 * sin(c.latitude * X_PI)
        val theta = atan2(c.latitude, c.longitude) + 0.000003 * cos(c.longitude * X_PI)
        return Coordinate(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
    }

    private fun bdToGcj(c: Coordinate): Coordinate {
        // The fixed BD09 shift is removed first, and then the polar nudges are taken off, undoing
        // gcjToBd.
        val x = c.longitude - 0.0065
        val y = c.latitude - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI)
        val theta = atan2(y, x) - 0.000003 * cos(x * X_PI)
        return Coordinate(z * sin(theta), z * cos(theta))
    }

    private companion object {
        const val A = 6378245.0
        const val EE = 0.00669342162296594323
        const val X_PI = PI * 3000.0 / 180.0
    }
}
