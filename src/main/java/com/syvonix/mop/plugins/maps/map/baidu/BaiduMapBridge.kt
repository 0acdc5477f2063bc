/*
 * Serves map queries and camera moves for a Baidu map fragment. Each getter reads the map's
 * current status or projection once and hands a JSON form of it to the callback before returning.
 * Camera changes are wrapped in the fragment's runAfterSync and animated over 400 ms. Success is
 * reported right after the animation is started, not when it ends. Zoom and tilt are converted
 * from Baidu's conventions before they are returned.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.graphics.Bitmap
import android.graphics.Point
import android.support.v4.app.FragmentActivity
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.common.util.DensityUtils
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler

/**
 * Answers map queries and camera moves for a Baidu map fragment.
 */
class BaiduMapBridge(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapView: BaiduMapFragment,
    private val apiName: String?,
    mapContext: ICallback?
) :
    AbstractMapHandler() {
    override fun getActivity() = activity
    override fun getMapView() = mapView
    override fun getApiName() = apiName

    override fun getCenterLatLng(mapId: String?, callback: ICallback) {
        val mapStatus = mapView.baiduMap.mapStatus
        val target = mapStatus.target
        callback.onSuccess(latLngToJson(target.longitude, target.latitude))
    }

    override fun getNorthEastPoint(callback: ICallback) {
        val mapStatus = mapView.baiduMap.mapStatus
        // The corner comes from the right and top edges of winRound, so the result is a screen
        // point, not a latitude/longitude.
        val winRound = mapStatus.winRound
        callback.onSuccess(pointToJson(Point(winRound.right, winRound.top)))
    }

    override fun getZoom(callback: ICallback) {
        val mapStatus = mapView.baiduMap.mapStatus
        // Reported zoom is one below Baidu's level, e.g. 15 becomes 14;
        // BaiduClusterManager.readZoom applies the same offset.
        callback.onSuccess(scaleToJson(mapStatus.zoom - 1))
    }

    override fun getVisibleBounds(callback: ICallback) {
        val mapStatus = mapView.baiduMap.mapStatus
        val bound = mapStatus.bound
        val southwest = bound.southwest
        val northeast = bound.northeast
        callback.onSuccess(boundsToJson(southwest.longitude, southwest.latitude, northeast.longitude, northeast.latitude))
    }

    override fun getOriginLatLng(callback: ICallback) {
        val map = mapView.baiduMap
        // Coordinate at the top-left corner of the screen
        val location = map.projection.fromScreenLocation(Point(0, 0))
        callback.onSuccess(latLngToJson(location.longitude, location.latitude))
    }

    override fun getTilt(callback: ICallback) {
        val mapStatus = mapView.baiduMap.mapStatus
        // The overlook angle is negated, so an overlook of -30 is reported as a skew of 30.
        callback.onSuccess(skewToJson(-mapStatus.overlook))
    }

    override fun onBitmapLoaded(bitmap: Bitmap) {
        val map = mapView.baiduMap
        val enableLocation = map.isMyLocationEnabled
        // If the location layer was off, it is enabled only for the icon change and then turned
        // off again, which leaves the caller's setting unchanged.
        if (!enableLocation) {
            map.isMyLocationEnabled = true
        }
        mapView.setMyLocationIcon(null)
        mapView.setMyLocationIcon(bitmap)
        if (!enableLocation) {
            map.isMyLocationEnabled = false
        }
    }

    override fun moveCamera(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = mapView.baiduMap
        // One given coordinate is enough, and the missing one becomes 0.0: longitude 120 with no
        // latitude moves to latitude 0, longitude 120. The camera follows the last user location
        // only when both are null.
        if (longitude != null || latitude != null) {
            mapView.runAfterSync {
                val update =
                    MapStatusUpdateFactory.newLatLng(LatLng(latitude ?: 0.0, longitude ?: 0.0))
                map.animateMapStatus(update, 400)
                callback.onSuccess(null)
            }
            return
        }

        val location = mapView.lastLocation
        if (location == null) {
            // The message separates a shown location layer that has no fix yet from a layer that
            // is turned off.
            val cause = if (map.isMyLocationEnabled) "failed to get user location" else "not show user location"
            callback.onFail(apiFail(apiName, cause))
            return
        }

        mapView.runAfterSync {
            val update = MapStatusUpdateFactory.newLatLng(
                LatLng(
                    location.latitude,
                    location.longitude
                )
            )
            map.animateMapStatus(update, 400)
            callback.onSuccess(null)
        }
    }

    override fun fitPoints(
        points: MutableList<com.syvonix.mop.plugins.maps.map.model.LatLng?>,
        padding: Array<Int>?,
        callback: ICallback?
    ) {
        // An empty list, or one of only null points, succeeds without moving the camera. Null points
        // are skipped.
        if (points.any { it != null }) {
            mapView.runAfterSync {
                // Points are read when the queued block runs, so changes made to the list before
                // then are picked up.
                val builder = LatLngBounds.Builder()
                points.forEach {
                    if (it != null) {
                        builder.include(LatLng(it.latitude, it.longitude))
                    }
                }
                val bounds = builder.build()
                // Without padding, every side gets 20 dp. A given array is read as top, right,
                // bottom, left (index 3 is the left edge) and needs at least four entries.
                val padding4 = padding ?: Array(4) { DensityUtils.dp2px(activity, 20) }
                val update =
                    MapStatusUpdateFactory.newLatLngBounds(
                        bounds,
                        padding4[3],
                        padding4[0],
                        padding4[1],
                        padding4[2]
                    )
                val map = mapView.baiduMap
                map.animateMapStatus(update, 400)
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun setMarkerAnchor(offset: Array<Double>, callback: ICallback) {
        callback.onFail(apiFail(apiName, "unsupported"))
    }
}
