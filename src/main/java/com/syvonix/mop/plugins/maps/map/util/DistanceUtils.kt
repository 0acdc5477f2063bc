/*
 * Gives the distance in meters between two points, computed by the platform's
 * Location.distanceBetween and widened from float to double.
 */
package com.syvonix.mop.plugins.maps.map.util

import android.location.Location
import com.syvonix.mop.plugins.maps.map.model.LatLng

object DistanceUtils {
    fun getDistance(start: LatLng, end: LatLng): Double {
        val result = FloatArray(1)
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, result)
        return result[0].toDouble()
    }
}
