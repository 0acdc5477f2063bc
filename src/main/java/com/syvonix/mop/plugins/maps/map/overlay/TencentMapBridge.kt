/*
 * Answers the page's map queries and camera commands against a TencentMapFragment's SDK map. Reads
 * such as center, zoom, tilt and bounds report through the callback at once. moveCamera and
 * fitPoints instead queue their camera animation with runAfterSync and report success only after
 * starting it. Coordinates go to the JSON helpers longitude first.
 */
package com.syvonix.mop.plugins.maps.map.overlay

import android.graphics.Bitmap
import android.graphics.Point
import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.common.util.DensityUtils
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle

class TencentMapBridge(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapView: TencentMapFragment,
    private val apiName: String?,
    callback: ICallback?
) : AbstractMapHandler() {
    override fun getActivity() = activity
    override fun getMapView() = mapView
    override fun getApiName() = apiName

    override fun getOriginLatLng(callback: ICallback) {
        // Screen pixel (0, 0) is the top-left corner of the map view, so this reports the
        // coordinate shown there.
        val p = mapView.map.projection.fromScreenLocation(Point(0, 0))
        callback.onSuccess(latLngToJson(p.longitude, p.latitude))
    }

    override fun getCenterLatLng(mapId: String?, callback: ICallback) {
        val target = mapView.map.cameraPosition.target
        callback.onSuccess(latLngToJson(target.longitude, target.latitude))
    }

    override fun getNorthEastPoint(callback: ICallback) {
        val projection = mapView.map.projection
        // Reports a screen point rather than a coordinate: the far-right corner of the visible
        // region, projected back to pixels.
        callback.onSuccess(pointToJson(projection.toScreenLocation(projection.visibleRegion.farRight)))
    }

    override fun getVisibleBounds(callback: ICallback) {
        val b = mapView.map.projection.visibleRegion.latLngBounds
        callback.onSuccess(boundsToJson(b.southwest.longitude, b.southwest.latitude, b.northeast.longitude, b.northeast.latitude))
    }

    override fun getZoom(callback: ICallback) = callback.onSuccess(scaleToJson(mapView.map.cameraPosition.zoom))

    override fun getTilt(callback: ICallback) = callback.onSuccess(skewToJson(mapView.map.cameraPosition.tilt))

    override fun moveCamera(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = mapView.map
        // With no coordinates at all, the user's own location is the target. If the map has none
        // yet, the failure text tells whether location display is off or simply has no fix.
        val target = if (longitude == null && latitude == null) {
            val location = map.myLocation
            if (location == null) {
                callback.onFail(apiFail(apiName, if (map.isMyLocationEnabled) "failed to get user location" else "not show user location"))
                return
            }
            TencentLatLng(location.latitude, location.longitude)
        } else TencentLatLng(latitude ?: 0.0, longitude ?: 0.0)
        mapView.runAfterSync {
            map.animateCamera(CameraUpdateFactory.newLatLng(target), 400, null)
            callback.onSuccess(null)
        }
    }

    override fun fitPoints(points: MutableList<LatLng?>, padding: Array<Int>?, callback: ICallback?) {
        // An all-null or empty list succeeds without moving the camera, since bounds need at least
        // one point.
        if (points.none { it != null }) {
            callback?.onSuccess(null)
            return
        }
        mapView.runAfterSync {
            val bounds = LatLngBounds.builder().include(points.filterNotNull().map { TencentLatLng(it.latitude, it.longitude) }).build()
            // Without padding, every side gets 20 dp. A given array must hold at least four
            // entries, which go to the SDK in index order 3, 1, 0, 2.
            val p = padding ?: Array(4) { DensityUtils.dp2px(activity, 20) }
            mapView.map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, p[3], p[1], p[0], p[2]), 400, null)
            callback?.onSuccess(null)
        }
    }

    override fun onBitmapLoaded(bitmap: Bitmap) {
        mapView.map.setMyLocationStyle(MyLocationStyle().icon(BitmapDescriptorFactory.fromBitmap(bitmap)))
    }
}
