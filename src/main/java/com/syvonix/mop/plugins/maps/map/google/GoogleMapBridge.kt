/*
 * Answers camera and viewport queries and camera moves for a Google map held in a
 * GoogleMapFragment, and reports each result through an ICallback as JSON built by helpers such as
 * latLngToJson and boundsToJson. Read methods such as getZoom, getTilt and getVisibleBounds query
 * the fragment's map directly and call onSuccess at once. fitPoints and moveCamera defer the
 * camera animation through runWhenReady and report success from inside that block. Marker anchor
 * and location-icon requests always fail with "unsupported". getApiName, getActivity and
 * getMapView return the constructor values to AbstractMapHandler.
 */
package com.syvonix.mop.plugins.maps.map.google

import android.graphics.Bitmap
import android.graphics.Point
import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.common.util.DensityUtils
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng as GLatLng
import com.google.android.gms.maps.model.LatLngBounds

class GoogleMapBridge(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapFragment: GoogleMapFragment,
    private val apiName: String?,
    callback: ICallback?
) : AbstractMapHandler() {

    override fun onBitmapLoaded(bitmap: Bitmap) {

    }

    override fun getApiName(): String? {
        return apiName
    }

    override fun getActivity(): FragmentActivity {
        return activity
    }

    override fun getTilt(callback: ICallback) {
        // Tilt is the camera's current angle away from straight down, in degrees, read
        // synchronously; a camera looking straight down reports 0.
        val tilt = getMapView().map.cameraPosition.tilt
        callback.onSuccess(skewToJson(tilt))
    }

    override fun getMapView(): GoogleMapFragment {
        return mapFragment
    }

    override fun getOriginLatLng(callback: ICallback) {
        val googleMap = getMapView().map
        // Projects screen pixel (0, 0), the map view's top-left corner, back to a geographic
        // position, so the result changes whenever the camera pans, zooms or rotates.
        val latLng = googleMap.projection.fromScreenLocation(Point(0, 0))
        val lng = latLng.longitude
        val lat = latLng.latitude
        // latLngToJson takes longitude before latitude, the same order getCenterLatLng uses.
        callback.onSuccess(latLngToJson(lng, lat))
    }

    override fun getCenterLatLng(mapId: String?, callback: ICallback) {
        // The camera target is the geographic point under the centre of the map view.
        val camera = getMapView().map.cameraPosition
        val latLng = camera.target
        val lng = latLng.longitude
        val lat = latLng.latitude
        callback.onSuccess(latLngToJson(lng, lat))
    }

    override fun fitPoints(
        points: MutableList<com.syvonix.mop.plugins.maps.map.model.LatLng?>,
        padding: Array<Int>?,
        callback: ICallback?
    ) {
        // An empty list, or one of only null entries, reports success without moving the camera.
        // Null entries are skipped.
        if (points.any { it != null }) {
            // The any check above matters because LatLngBounds.Builder.build() throws
            // IllegalStateException when no point was included. Inside this block the bounds grow
            // to the smallest box that holds every non-null point.
            getMapView().runWhenReady {
                val builder = LatLngBounds.Builder()
                for (point in points) {
                    if (point == null) {
                        continue
                    }
                    val gLatLng = GLatLng(point.latitude, point.longitude)
                    builder.include(gLatLng)
                }
                val latLngBounds = builder.build()

                // Without caller padding, the value from DensityUtils.dipToPx(activity, 20) is
                // placed on all four sides.
                val pd = padding ?: run {
                    val padding = DensityUtils.dipToPx(activity, 20)
                    arrayOf(padding, padding, padding, padding)
                }

                // newLatLngBounds takes a single pixel padding for every side, so pd[0] is the
                // value used. The animation lasts 400 ms, and success is reported as soon as it
                // starts, not when it ends.
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, pd[0])
                getMapView().map.animateCamera(cameraUpdate, 400, null)
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveCamera(longitude: Double?, latitude: Double?, callback: ICallback) {
        val googleMap = getMapView().map
        // Only when both coordinates are null does the camera go to the user's location; if just
        // one is null, the explicit branch below runs.
        if (longitude == null && latitude == null) {
            // try to get user location
            val location = getMapView().myLocation
            // The location is read before runWhenReady, so a null here fails at once. The message
            // separates a my-location layer that is on but has no fix from one that is turned off.
            if (location == null) {
                val fail = if (googleMap.isMyLocationEnabled) {
                    "failed to get user location"
                } else {
                    "not show user location"
                }
                callback.onFail(
                    apiFail(
                        apiName,
                        fail
                    )
                )
            } else {
                getMapView().runWhenReady {
                    // move to user location
                    val latLng =
                        GLatLng(location.latitude, location.longitude)
                    val update = CameraUpdateFactory.newLatLng(latLng)
                    googleMap.animateCamera(update, 400, null)
                    callback.onSuccess(null)
                }
            }
        } else {
            // Example: longitude 116.4 with latitude null animates the camera to latitude 0.0,
            // longitude 116.4.
            getMapView().runWhenReady {
                // move to target location, a missing coordinate counts as 0
                val latLng = GLatLng(latitude ?: 0.0, longitude ?: 0.0)
                val update = CameraUpdateFactory.newLatLng(latLng)
                googleMap.animateCamera(update, 400, null)
                callback.onSuccess(null)
            }
        }
    }

    override fun setMarkerAnchor(offset: Array<Double>, callback: ICallback) {
        // This method and setLocationMarkerIcon both report failure without touching the map,
        // whatever their arguments.
        callback.onFail(apiFail(apiName, "unsupported"))
    }

    override fun setLocationMarkerIcon(host: Host, iconPath: String, callback: ICallback) {
        callback.onFail(apiFail(apiName, "unsupported"))
    }

    override fun getNorthEastPoint(callback: ICallback) {
        val googleMap = getMapView().map
        // farRight is the top-right (north-east) corner of the visible region. It is reported as a
        // screen pixel point, not as a latitude and longitude.
        val point = googleMap.projection
            .toScreenLocation(googleMap.projection.visibleRegion.farRight)
        callback.onSuccess(pointToJson(point))
    }

    override fun getVisibleBounds(callback: ICallback) {
        // latLngBounds is the smallest box enclosing the visible region, so on a tilted or rotated
        // camera it covers more than the screen shows.
        val visibleRegion = getMapView().map.projection.visibleRegion
        val latLngBounds = visibleRegion.latLngBounds
        val southwest = latLngBounds.southwest
        val northeast = latLngBounds.northeast
        // boundsToJson takes south-west longitude and latitude first, then north-east longitude
        // and latitude.
        val bounds = boundsToJson(
            southwest.longitude,
            southwest.latitude,
            northeast.longitude,
            northeast.latitude
        )
        callback.onSuccess(bounds)
    }

    override fun getZoom(callback: ICallback) {
        // Zoom is the camera's floating-point zoom level, so a value such as 15.5 lies between two
        // whole levels.
        val scale = getMapView().map.cameraPosition.zoom
        callback.onSuccess(scaleToJson(scale))
    }
}
