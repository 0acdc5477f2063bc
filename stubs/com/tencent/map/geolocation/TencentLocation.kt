package com.tencent.map.geolocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/** Stand-in for the Tencent location SDK on the system location service (fixes are WGS84). */
class TencentLocation(private val fix: android.location.Location) {
    val provider: String? get() = fix.provider
    val latitude get() = fix.latitude
    val longitude get() = fix.longitude
    val accuracy get() = fix.accuracy
    val altitude get() = fix.altitude
    val speed get() = fix.speed
    val coordinateType = 0

    companion object {
        const val ERROR_OK = 0
    }
}

interface TencentLocationListener {
    fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?)

    fun onStatusUpdate(name: String?, status: Int, desc: String?)
}

class TencentLocationRequest {
    var locMode = 0
    var isGpsFirst = false
    var gpsFirstTimeOut = 0
    var interval = 0L
    var requestLevel = 0
    var isAllowCache = false
    var isAllowDirection = false

    companion object {
        const val REQUEST_LEVEL_GEO = 0

        @JvmStatic
        fun create(): TencentLocationRequest? = TencentLocationRequest()
    }
}

class TencentLocationManager(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<TencentLocationListener, LocationListener>()

    /**
     * Ignored here, so fixes stay WGS84; the Tencent SDK reports fixes in the coordinate system
     * set.
     */
    fun setCoordinateType(type: Int) {}

    fun setMockEnable(enable: Boolean) {}

    fun setSystemCacheEnable(enable: Boolean) {}

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: TencentLocationRequest?, listener: TencentLocationListener): Int {
        if (!agreed) return 4
        val l = LocationListener { listener.onLocationChanged(TencentLocation(it), TencentLocation.ERROR_OK, "OK") }
        listeners.put(listener, l)?.let { manager.removeUpdates(it) }
        return try {
            // Only GPS is used, unlike the Tencent SDK, which also locates by network; request
            // fields other than interval are ignored.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request?.interval ?: 1000L, 0f, l, Looper.getMainLooper())
            0
        } catch (e: RuntimeException) {
            1
        }
    }

    fun removeUpdates(listener: TencentLocationListener) {
        listeners.remove(listener)?.let { manager.removeUpdates(it) }
    }

    companion object {
        private var agreed = false

        @JvmStatic
        fun setUserAgreePrivacy(agree: Boolean) {
            agreed = agree
        }
    }
}
