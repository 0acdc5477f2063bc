/*
 * Lists the map-context operations a fragment's bridge implements. MapContextApi calls them after
 * it picks the map by mapId. Most report through an ICallback. The two defaults route one call
 * into another: includePoints is fitPoints with no padding and no callback, and
 * setLocationMarkerBitmap goes straight to onBitmapLoaded.
 */
package com.syvonix.mop.plugins.maps.map

import android.graphics.Bitmap
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker

/** The calls an applet makes on one map (its map context). */
interface MapApi {
    fun getMapCenter(callback: ICallback)
    /**
     * This is the only getter that takes the mapId; MapContextApi passes it through unchanged.
     */
    fun getCenterLatLng(mapId: String?, callback: ICallback)
    fun getOriginLatLng(callback: ICallback)
    fun getNorthEastPoint(callback: ICallback)
    fun getVisibleBounds(callback: ICallback)
    fun getZoom(callback: ICallback)
    fun getTilt(callback: ICallback)
    fun moveCamera(longitude: Double?, latitude: Double?, callback: ICallback)
    fun fitPoints(points: MutableList<LatLng?>, padding: Array<Int>?, callback: ICallback?)
    /**
     * MapFragment.applyParams uses this to fit include points once the map has loaded, with
     * nothing to report back.
     */
    fun includePoints(points: MutableList<LatLng?>) = fitPoints(points, null, null)
    fun addMarkers(markers: List<Marker>, clear: Boolean, callback: ICallback)
    fun removeMarkers(markerIds: Array<Long>, callback: ICallback?)
    fun moveMarker(markerId: Long?, destination: LatLng, autoRotate: Boolean, rotate: Double, aboveMovement: Boolean, duration: Int, callback: ICallback)
    fun moveMarkerAlongPath(markerId: Long?, path: List<LatLng>, autoRotation: Boolean, duration: Int, callback: ICallback)
    fun setMarkerAnchor(offset: Array<Double>, callback: ICallback)
    fun setLocationMarkerIcon(host: Host, iconPath: String, callback: ICallback)
    fun setLocationMarkerBitmap(bitmap: Bitmap) = onBitmapLoaded(bitmap)
    fun onBitmapLoaded(bitmap: Bitmap)
    fun updateMapSettings(showLocation: Boolean, scaleControl: Boolean, logoPosition: Int, callback: ICallback)
    fun openMapNavigation(longitude: Double, latitude: Double, destination: String, callback: ICallback)
}
