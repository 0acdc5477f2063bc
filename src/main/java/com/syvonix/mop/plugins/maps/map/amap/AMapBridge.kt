/*
 * Serves map API calls for one AMap-backed fragment and answers each through an ICallback. Queries
 * read the camera position, projection and visible region of mapView.map to report center, origin,
 * tilt, zoom, visible bounds and the north-east screen point. Camera moves are animated over 400
 * ms and queued through mapView.runAfterSync, so they run, and report success, only when the
 * fragment executes that block. failApiName labels every failure built here.
 */
package com.syvonix.mop.plugins.maps.map.amap

import android.graphics.Bitmap
import android.graphics.Point
import android.support.v4.app.FragmentActivity
import com.amap.api.maps.CameraUpdateFactory as AMapCameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng as AMapLatLng
import com.amap.api.maps.model.LatLngBounds as AMapLatLngBounds
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.common.util.DensityUtils
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler
import com.syvonix.mop.plugins.maps.map.model.LatLng

class AMapBridge(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapView: AMapFragment,
    private val failApiName: String?,
    callback: ICallback?
) : AbstractMapHandler() {
    override fun getActivity(): FragmentActivity {
        return activity
    }

    override fun getMapView(): AMapFragment {
        return mapView
    }

    override fun getApiName(): String? {
        return failApiName
    }

    /**
     * The origin is the geographic point under the top-left screen pixel (0,0), sent longitude
     * first.
     */
    override fun getOriginLatLng(callback: ICallback) {
        val aMap = mapView.map
        val topLeft = aMap.projection.fromScreenLocation(Point(0, 0))
        callback.onSuccess(latLngToJson(topLeft.longitude, topLeft.latitude))
    }

    override fun getTilt(callback: ICallback) {
        val aMap = mapView.map
        callback.onSuccess(skewToJson(aMap.cameraPosition.tilt))
    }

    override fun getCenterLatLng(name: String?, callback: ICallback) {
        val aMap = mapView.map
        val target = aMap.cameraPosition.target
        callback.onSuccess(latLngToJson(target.longitude, target.latitude))
    }

    override fun fitPoints(points: MutableList<LatLng?>, paddings: Array<Int>?, callback: ICallback?) {
        // An empty list, or one of only null points, leaves the camera unchanged but still succeeds.
        if (points.any { it != null }) {
            mapView.runAfterSync {
                val builder = AMapLatLngBounds.Builder()
                points.forEach { point ->
                    if (point != null) {
                        builder.include(AMapLatLng(point.latitude, point.longitude))
                    }
                }
                val bounds = builder.build()
                // 未指定时四边均使用 20dp 的内边距
                val finalPaddings = paddings ?: DensityUtils.dp2px(activity, 20).run {
                    arrayOf(this, this, this, this)
                }
                // paddings is read as [top, right, bottom, left] and needs four entries. AMap's
                // rect call takes left, right, top, bottom, hence the indexes 3, 1, 0, 2. Without
                // paddings, at density 2.0, each side gets 40 px.
                mapView.map.animateCamera(
                    AMapCameraUpdateFactory.newLatLngBoundsRect(
                        bounds,
                        finalPaddings[3],
                        finalPaddings[1],
                        finalPaddings[0],
                        finalPaddings[2]
                    ),
                    400,
                    null
                )
                // Success is reported once the animation starts, not when it finishes.
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveCamera(longitude: Double?, latitude: Double?, callback: ICallback) {

        val aMap = mapView.map
        // When both coordinates are null, the camera centers on the fragment's last known user
        // location.
        if (longitude == null && latitude == null) {
            val location = mapView.lastLocation
            if (location == null) {
                // The failure message tells apart location display being off from location being
                // on with no fix yet.
                val msg = if (aMap.isMyLocationEnabled) {
                    "failed to get user location"
                } else {
                    "not show user location"
                }
                callback.onFail(apiFail(failApiName, msg))
            } else {
                mapView.runAfterSync {
                    aMap.animateCamera(
                        AMapCameraUpdateFactory.changeLatLng(AMapLatLng(location.latitude, location.longitude)),
                        400,
                        null
                    )
                    callback.onSuccess(null)
                }
            }
        } else {
            // If only one coordinate is given, the other defaults to 0.0. For example, latitude 30
            // with no longitude moves the camera to (30, 0).
            mapView.runAfterSync {
                aMap.animateCamera(
                    AMapCameraUpdateFactory.changeLatLng(
                        AMapLatLng(
                            latitude ?: 0.0,
                            longitude ?: 0.0
                        )
                    ),
                    400,
                    null
                )
                callback.onSuccess(null)
            }
        }
    }

    override fun setMarkerAnchor(offset: Array<Double>, callback: ICallback) {
        val offsetMapWidth = DensityUtils.dp2px(
            activity,
            mapView.mapParams.style?.width ?: 0f
        )

        val offsetMapHeight = DensityUtils.dp2px(
            activity,
            mapView.mapParams.style?.height ?: 0f
        )

        // Offsets are fractions of the map size, clamped to 0.25..0.75, and offset needs two
        // entries. For a 300x400 dp map at density 2, an offset of (0.9, 0.1) sets the center
        // point at (450, 200) px. Without a style the size is 0, so the point becomes (0, 0).
        var widthScale = offset[0]
        var heightScale = offset[1]
        widthScale = Math.min(0.75, Math.max(0.25, widthScale))
        heightScale = Math.min(0.75, Math.max(0.25, heightScale))

        val map = mapView.map
        map.setPointToCenter((offsetMapWidth * widthScale).toInt(), (offsetMapHeight * heightScale).toInt())
        // After one second, the camera moves to its current target and that position goes to
        // notifyCameraChange. Nothing is scheduled if the fragment has no view. The callback below
        // succeeds before this runs.
        mapView.view?.postDelayed({
            val position = map.cameraPosition
            map.moveCamera(AMapCameraUpdateFactory.changeLatLng(position.target))
            mapView.notifyCameraChange(position)
        }, 1000)
        callback.onSuccess(null)
    }


    override fun onBitmapLoaded(bitmap: Bitmap) {
        // Takes the fragment's current location style, or a default, sets the loaded bitmap as its
        // icon, and applies the style again.
        val myLocationStyle = mapView.myLocationStyleOrDefault()
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
        mapView.map.setMyLocationStyle(myLocationStyle)
    }

    override fun getNorthEastPoint(callback: ICallback) {
        val aMap = mapView.map
        // Converts the far-right corner of the visible region into screen pixels.
        val point = aMap.projection.toScreenLocation(aMap.projection.visibleRegion.farRight)
        callback.onSuccess(pointToJson(point))
    }

    override fun getVisibleBounds(callback: ICallback) {
        val aMap = mapView.map
        val aMapLatLngBounds = aMap.projection.visibleRegion.latLngBounds

        val southWest = aMapLatLngBounds.southwest
        val northeast = aMapLatLngBounds.northeast

        // Sends the south-west corner first, with longitude before latitude in each corner.
        callback.onSuccess(boundsToJson(southWest.longitude, southWest.latitude, northeast.longitude, northeast.latitude))
    }

    override fun getZoom(callback: ICallback) {
        val aMap = mapView.map
        callback.onSuccess(scaleToJson(aMap.cameraPosition.zoom))
    }
}
