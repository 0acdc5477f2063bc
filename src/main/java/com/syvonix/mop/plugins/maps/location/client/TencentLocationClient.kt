/*
 * Provides the same client contract through the Tencent location SDK. The class is itself the
 * TencentLocationListener, so fixes and errors arrive in onLocationChanged. The constructor
 * records privacy consent, sets the manager's output coordinate type and builds one reusable
 * request. startLocation registers this listener and turns a nonzero return code into an immediate
 * failure. Each fix is tagged with the coordinate type the SDK reports, converted to the requested
 * type, and then passed to the callback.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.util.CoordTypeUtils
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import java.util.Locale

class TencentLocationClient(
    context: Context,
    singleUpdate: Boolean,
    allowCache: Boolean,
    highAccuracy: Boolean,
    type: CoordType?,
    callback: LocationCallback
) : AbstractLocationClient(singleUpdate, allowCache, highAccuracy, type, callback), TencentLocationListener {

    private var locationManager: TencentLocationManager? = null
    private var locationRequest: TencentLocationRequest? = null

    init {
        val agreedPrivacy = CoordTypeUtils.isPrivacyAgreed(context)
        try {
            // The consent flag is set statically before the manager is created; anything thrown
            // here is ignored so that construction continues.
            TencentLocationManager.setUserAgreePrivacy(agreedPrivacy)
        } catch (e: Throwable) {
        }
        locationManager = TencentLocationManager(context.applicationContext).apply {
            // Codes 1 and 0 match the read-back in onLocationChanged, where 1 means GCJ02. Any
            // other requested type keeps the SDK default and is converted later.
            if (type == CoordType.GCJ02) {
                this.setCoordinateType(1)
            } else if (type == CoordType.WGS84) {
                this.setCoordinateType(0)
            }
            this.setMockEnable(false)
            this.setSystemCacheEnable(true)
        }
        locationRequest = TencentLocationRequest.create()?.apply {
            // Uses the same mode split as the Google client. A single high-accuracy request also
            // prefers GPS for up to 5000 ms.
            if (highAccuracy || !singleUpdate) {
                locMode = 10
                if (singleUpdate) {
                    isGpsFirst = true
                    gpsFirstTimeOut = 5000
                }
                interval = if (singleUpdate) 2000 else 1000
            } else {
                locMode = 11
                interval = 1000
            }
            requestLevel = TencentLocationRequest.REQUEST_LEVEL_GEO
            // Unlike the Google client, the allowCache argument is passed through to the request.
            isAllowCache = allowCache
            isAllowDirection = false
        }
    }

    override fun destroy() {
        super.destroy()
        locationManager = null
        locationRequest = null
    }

    override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
        // Stopping happens before the error check, so a single request ends on its first callback,
        // whether that is a fix or a failure.
        if (singleUpdate) {
            stopLocation()
        }
        if (error == TencentLocation.ERROR_OK && location != null) {
            FLog.d(
                TAG, "locationResult: provider:" + location.provider
                        + ", latitude:" + location.latitude
                        + ", longitude:" + location.longitude
                        + ", accuracy:" + location.accuracy
                        + ", altitude:" + location.altitude
                        + ", speed:" + location.speed
            )
            val horizontalAccuracy = location.accuracy
            val altitude = location.altitude
            val speed = location.speed
            // The source type comes from the fix itself. For example, a GCJ02 fix with coordType
            // WGS84 is converted from GCJ02 to WGS84 and labelled "wgs84".
            var gpsType = CoordType.WGS84
            if (location.coordinateType == 1) {
                gpsType = CoordType.GCJ02
            }
            var coordinate = Coordinate(location.latitude, location.longitude)
            if (coordType != null) {
                coordinate = convertCoordinate(coordinate, gpsType, coordType!!)
            }
            callback.onLocationResult(
                Location(
                    type = (coordType?.name ?: gpsType.name).lowercase(Locale.getDefault()),
                    latitude = coordinate.latitude,
                    longitude = coordinate.longitude,
                    accuracy = horizontalAccuracy.toDouble(),
                    altitude = altitude,
                    speed = speed.toDouble(),
                    verticalAccuracy = 0.0,
                    horizontalAccuracy = horizontalAccuracy.toDouble()
                )
            )
        } else {
            val message = "located failure! tencent error:" + error + " reason:" + reason
            FLog.d(TAG, message)
            // As in the Google client, continuous sessions only log failures and keep listening.
            if (singleUpdate) {
                callback.onFailure(message)
            }
        }
    }

    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
    }

    override fun startLocation() {
        // After destroy the manager is null, so error is null and the failure takes the else
        // reason.
        val error: Int? = locationManager?.requestLocationUpdates(locationRequest, this)
        if (error == null || error != 0) {
            stopLocation()
            val reason = when (error) {
                 1 -> "设备缺少使用腾讯定位服务需要的基本条件"
                 2 -> "manifest 中配置的 key 不正确"
                 3 -> "自动加载libtencentloc.so失败"
                 4 -> "未设置或未同意用户隐私"
                 else -> "未知错误"
            }
            Log.e(TAG, "腾讯定位SDK：$reason")
            callback.onFailure("腾讯定位SDK：$reason")
        } else {
            // onStartLocation runs only once registration has succeeded, whereas the Google client
            // calls it before requesting.
            onStartLocation()
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        locationManager?.removeUpdates(this)
    }

    companion object {
        private const val TAG = "TencentLocationClient"
    }

}
