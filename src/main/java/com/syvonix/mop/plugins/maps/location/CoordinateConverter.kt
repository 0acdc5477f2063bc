/*
 * One formula: offset the point, perturb its polar radius and angle, then turn it back into a
 * latitude and longitude.
 */
package com.syvonix.mop.plugins.maps.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** BD-09 to GCJ-02. */
class CoordinateConverter {
    class Result(val latitude: Double, val longitude: Double)

    /**
     * z is the distance from the shifted origin and theta the angle; the sine of theta gives
     * latitude and the cosine gives longitude.
     */
    fun convert(latitude: Double, longitude: Double): Result {
        val x = longitude - 0.0065
        val y = latitude - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI)
        val theta = atan2(y, x) - 0.000003 * cos(x * X_PI)
        return Result(z * sin(theta), z * cos(theta))
    }

    private companion object {
        const val X_PI = Math.PI * 3000.0 / 180.0
    }
}
