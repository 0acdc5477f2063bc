/*
 * Lets the location screens drive a map without knowing its SDK: controllers move the camera,
 * place markers and register callbacks, and the implementation reports camera, click and marker
 * events back through those callbacks.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.map.model.LatLng

/** The location screens' map, one implementation per map SDK; [T] is the SDK's map. */
interface LocationPanel<T> {
    /**
     * Callbacks around a camera drag: a start, moves, then an end with the final position.
     */
    interface PositionListener {
        fun onDragStart()
        fun onDragMove(position: LatLng)
        fun onDragEnd(position: LatLng)
    }

    fun initMap()
    fun setMyLocationEnabled(enabled: Boolean)
    fun currentLocation(): LatLng?
    fun moveTo(latitude: Double, longitude: Double, zoom: Float?)
    /**
     * Same as moveTo, but with a zoom that cannot be null.
     */
    fun moveToLocation(latitude: Double, longitude: Double, zoom: Float) = moveTo(latitude, longitude, zoom)
    fun moveCamera(latitude: Double, longitude: Double, zoom: Float)
    fun animateCamera(latitude: Double, longitude: Double)
    fun setNightMode(nightMode: Boolean)
    fun setOffset(offset: Int)
    fun setMapPadding(padding: Int)
    fun setMapPaddingBottom(padding: Int)
    fun showLocationMarker(latitude: Double, longitude: Double)
    fun selectLocation(location: LocationInfo)
    fun clearSearchMarker()
    /**
     * The result is an action for the caller to run later.
     */
    fun clearMarkers(): () -> Unit
    fun setOnCameraMoveListener(listener: (Double, Double) -> Unit)
    fun setOnCameraIdleListener(listener: (Double, Double) -> Unit)
    fun setOnMapClickListener(listener: () -> Unit)
    fun setOnMarkerMovedListener(listener: (LatLng, Boolean) -> Unit)
    fun setOnPositionListener(listener: PositionListener)
}
