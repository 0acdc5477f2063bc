/*
 * Gets device positions from Google Play's fused location provider and passes them to the SDK
 * callback in the requested coordinate type. The constructor builds one LocationRequest and one
 * LocationCallback, and every start reuses them. startLocation either subscribes to live updates
 * or, for a single low-accuracy request, tries the cached last location first. In single-update
 * mode a 5000 ms timer stops updates and falls back to the last known location. stopLocation
 * cancels both the subscription and that timer, and every fix reaches the callback through
 * reportLocation.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.util.Locale

class GoogleLocationClient(
    context: Context,
    singleUpdate: Boolean,
    allowCache: Boolean,
    highAccuracy: Boolean,
    type: CoordType?,
    callback: com.syvonix.lib.applet.sdk.location.LocationCallback
) : AbstractLocationClient(singleUpdate, allowCache, highAccuracy, type, callback) {

    /**
     * Handler() binds to the looper of the thread that builds this client, so timeoutTask runs on
     * that thread.
     */
    private val handler = Handler()

    // Falls back to the last known location when no update arrived in time
    private val timeoutTask = Runnable {
        // Stopping first removes the live subscription, so a fix that arrives late cannot report
        // after the fallback has started.
        stopLocation()
        requestLastLocation()
    }

    private var fusedClient: FusedLocationProviderClient? = null
    private val locationRequest: LocationRequest
    private val locationCallback: LocationCallback

    init {
        fusedClient = LocationServices.getFusedLocationProviderClient(context.applicationContext)
        locationRequest = LocationRequest.create().apply {
            // Continuous or high-accuracy requests use high-accuracy priority. Only a single
            // request with highAccuracy=false gets balanced power, which is the same split that
            // startLocation uses to choose its path.
            if (highAccuracy || !singleUpdate) {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                interval = if (singleUpdate) 2000 else 1000
            } else {
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                interval = 1000
            }
            // Caps delivery at one fix per 1000 ms even when other apps are driving faster
            // updates.
            fastestInterval = 1000
        }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                // Stopping before reporting means a single request delivers only its first result.
                if (singleUpdate) {
                    stopLocation()
                }
                // A null result yields no fix here, so the cached last location is tried instead.
                result?.let {
                    val location = result.lastLocation
                    reportLocation(location)
                } ?: requestLastLocation()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestLastLocation() {
        val task = fusedClient?.lastLocation
        task?.addOnSuccessListener(object : OnSuccessListener<Location> {
            // Reached from the timeout and from a null live result, so a null here means no
            // position could be found at all.
            override fun onSuccess(location: Location?) {
                if (location != null) {
                    reportLocation(location)
                } else {
                    val message = "located failure! location is null"
                    FLog.d(TAG, message)
                    // Only single requests report failure; a continuous stream just logs it and
                    // stays subscribed.
                    if (singleUpdate) {
                        callback.onFailure(message)
                    }
                }
            }
        })
        task?.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                val message = "located failure! exception:" + e.message
                FLog.d(TAG, message)
                if (singleUpdate) {
                    callback.onFailure(message)
                }
            }
        })
    }

    private fun reportLocation(location: Location) {
        FLog.d(
            TAG, "locationResult: provider:" + location.provider
                    + ", latitude:" + location.latitude
                    + ", longitude:" + location.longitude
                    + ", accuracy:" + location.accuracy
                    + ", altitude:" + location.altitude
                    + ", speed:" + location.speed
                    + ", verticalAccuracyMeters:" + location.verticalAccuracyMeters
        )
        // Fields that the Location does not carry default to zero, for example a fix without
        // altitude reports altitude 0.0.
        var horizontalAccuracy = 0f
        var altitude = 0.0
        var speed = 0f
        var verticalAccuracy: Double = 0.0
        if (location.hasAccuracy()) {
            horizontalAccuracy = location.accuracy
        }
        if (location.hasAltitude()) {
            altitude = location.altitude
        }
        if (location.hasSpeed()) {
            speed = location.speed
        }
        if (location.hasVerticalAccuracy()) {
            verticalAccuracy = location.verticalAccuracyMeters.toDouble()
        }
        var coordinate = Coordinate(location.latitude, location.longitude)
        // Fused fixes are taken as WGS84 and converted only when a target type was requested.
        if (coordType != null) {
            coordinate = convertCoordinate(coordinate, CoordType.WGS84, coordType!!)
        }
        callback.onLocationResult(
            com.syvonix.lib.applet.sdk.location.model.Location(
                type = coordType?.name?.lowercase(Locale.getDefault()) ?: "wgs84",
                latitude = coordinate.latitude,
                longitude = coordinate.longitude,
                accuracy = horizontalAccuracy.toDouble(),
                altitude = altitude,
                speed = speed.toDouble(),
                verticalAccuracy = verticalAccuracy,
                horizontalAccuracy = horizontalAccuracy.toDouble()
            )
        )
    }

    override fun destroy() {
        super.destroy()
        // After this, every fusedClient call in start and stop is skipped by the null-safe
        // operator.
        fusedClient = null
    }

    @SuppressLint("MissingPermission")
    override fun startLocation() {
        onStartLocation()
        // Same condition as the priority choice in init: continuous or high-accuracy requests go
        // straight to live updates.
        if (!singleUpdate || highAccuracy) {
            fusedClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            if (singleUpdate) {
                // Only single requests get the 5000 ms fallback; continuous requests run until
                // stopLocation.
                handler.postDelayed(timeoutTask, 5000)
            }
        } else {
            // For a single low-accuracy request, a cached fix is reused when one exists, before
            // any live updates are started.
            val task = fusedClient?.lastLocation
            task?.addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    if (location != null) {
                        // Stops before reporting so that the session ends exactly as it does after
                        // a live single fix.
                        stopLocation()
                        reportLocation(location)
                    } else {
                        // With no cached fix, this path falls back to live updates under the same
                        // 5000 ms timeout, which then retries lastLocation.
                        fusedClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                        handler.postDelayed(timeoutTask, 5000)
                    }
                }
            })
            task?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    val message = "located failure! exception:" + e.message
                    FLog.d(TAG, message)
                    // This path serves only single requests, so the failure is always reported.
                    stopLocation()
                    callback.onFailure(message)
                }
            })
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        fusedClient?.removeLocationUpdates(locationCallback)
        // Also cancels a pending timeout, so a stopped session never runs the fallback.
        handler.removeCallbacks(timeoutTask)
    }

    companion object {
        private const val TAG = "GoogleLocationClient"
    }

}
