/*
 * Runs the location screens' map on a Google SupportMapFragment. Calls made before getMapAsync
 * delivers the map are queued in pending and replayed in order once initMap receives it. The SDK's
 * camera callbacks become the panel's listeners: a gesture flag set when a move starts decides, at
 * idle, whether cameraMove fires, and idle work is posted to the main looper. Unless a camera call
 * came first, the map opens on the device's newest last-known position.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sdk

import android.content.Context
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationPanel
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.google.android.gms.maps.model.LatLng as MapLatLng

/** The location screens' map on the Google map SDK; camera events reach the listeners after the move, as the SDK's do. */
class SdkLocationPanel : SupportMapFragment(), LocationPanel<GoogleMap> {
    /**
     * Null until initMap's callback; onMap checks it to decide whether to run or queue.
     */
    private var map: GoogleMap? = null
    /**
     * Map actions waiting for the map, run oldest first and then dropped.
     */
    private val pending = mutableListOf<GoogleMap.() -> Unit>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by any camera request, even one still queued, so the startup jump to the device position
     * is skipped.
     */
    private var moved = false
    /**
     * The single marker placed by selectLocation; other markers are not tracked.
     */
    private var searchMarker: Marker? = null
    /**
     * True between a gesture-started move and the next idle.
     */
    private var movedByUser = false
    private var cameraMove: ((Double, Double) -> Unit)? = null
    private var cameraIdle: ((Double, Double) -> Unit)? = null
    private var mapClick: (() -> Unit)? = null
    private var markerMoved: ((LatLng, Boolean) -> Unit)? = null
    private var positionListener: LocationPanel.PositionListener? = null

    private fun onMap(block: GoogleMap.() -> Unit) {
        // With a map the block runs now and yields Unit, so the elvis queues the block only when
        // map is null.
        map?.block() ?: pending.add(block)
    }

    private fun GoogleMap.target() = cameraPosition.target.let { LatLng(it.latitude, it.longitude) }

    /**
     * Must be called for the map to load; all listeners and queued calls are applied inside the
     * async callback.
     */
    override fun initMap() = getMapAsync { googleMap ->
        map = googleMap
        googleMap.setOnCameraMoveStartedListener { reason ->
            movedByUser = reason == 1
            positionListener?.onDragStart()
        }
        googleMap.setOnCameraIdleListener {
            // The target is read at idle; the listeners run on a later main-loop pass, after the
            // SDK callback returns.
            val target = googleMap.target()
            handler.post {
                // Example: a user drag ends, so cameraMove and cameraIdle both get the target; a
                // programmatic moveTo ends with cameraIdle alone.
                if (movedByUser) cameraMove?.invoke(target.latitude, target.longitude)
                movedByUser = false
                positionListener?.onDragEnd(target)
                cameraIdle?.invoke(target.latitude, target.longitude)
            }
        }
        googleMap.setOnMapClickListener { mapClick?.invoke() }
        googleMap.setOnMarkerClickListener { marker ->
            marker?.let { markerMoved?.invoke(LatLng(it.position.latitude, it.position.longitude), true) }
            // Returning true consumes the tap, so the SDK neither centers on the marker nor opens
            // its info window.
            true
        }
        pending.forEach { googleMap.it() }
        pending.clear()
        // Zooms to 16 on the newest last-known fix; with no fix the SDK's starting camera stays.
        if (!moved) currentLocation()?.let { moveTo(it.latitude, it.longitude, 16f) }
    }

    override fun setMyLocationEnabled(enabled: Boolean) = onMap { isMyLocationEnabled = enabled }

    override fun currentLocation(): LatLng? {
        // Asks every enabled provider; a provider that throws, for example without permission, is
        // skipped, and the fix with the latest time wins. Returns null when none has a fix.
        val manager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }?.let { LatLng(it.latitude, it.longitude) }
    }

    /**
     * Marks the camera as moved before queuing, so the startup jump in initMap is skipped even if
     * the map is not ready yet; animations take 300 ms.
     */
    private fun camera(update: CameraUpdate, animate: Boolean) {
        moved = true
        onMap { if (animate) animateCamera(update, 300, null) else moveCamera(update) }
    }

    /**
     * A null zoom uses newLatLng and keeps the current zoom; this move is animated.
     */
    override fun moveTo(latitude: Double, longitude: Double, zoom: Float?) = MapLatLng(latitude, longitude).let {
        camera(if (zoom == null) CameraUpdateFactory.newLatLng(it) else CameraUpdateFactory.newLatLngZoom(it, zoom), true)
    }

    /**
     * Instant jump to a set zoom, with no animation.
     */
    override fun moveCamera(latitude: Double, longitude: Double, zoom: Float) =
        camera(CameraUpdateFactory.newLatLngZoom(MapLatLng(latitude, longitude), zoom), false)

    /**
     * Animated, keeping the current zoom.
     */
    override fun animateCamera(latitude: Double, longitude: Double) =
        camera(CameraUpdateFactory.newLatLng(MapLatLng(latitude, longitude)), true)

    /**
     * A null style returns the map to the SDK's default look; the night style inverts lightness.
     */
    override fun setNightMode(nightMode: Boolean) = onMap { setMapStyle(if (nightMode) MapStyleOptions(NIGHT_STYLE) else null) }

    override fun setOffset(offset: Int) {}

    override fun setMapPadding(padding: Int) {}

    override fun setMapPaddingBottom(padding: Int) {}

    /**
     * Decodes the marker drawable on each call; onAdded gets the Marker only once the map has run
     * the block.
     */
    private fun addMarker(latitude: Double, longitude: Double, onAdded: (Marker) -> Unit = {}) = onMap {
        val icon = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)
        onAdded(addMarker(MarkerOptions().position(MapLatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromBitmap(icon))))
    }

    override fun showLocationMarker(latitude: Double, longitude: Double) = addMarker(latitude, longitude)

    override fun selectLocation(location: LocationInfo) {
        // Removing the previous search marker first keeps at most one.
        clearSearchMarker()
        addMarker(location.latitude, location.longitude) { searchMarker = it }
    }

    override fun clearSearchMarker() {
        // Markers from showLocationMarker are left in place.
        searchMarker?.remove()
        searchMarker = null
    }

    override fun clearMarkers(): () -> Unit = { onMap { markers.toList().forEach { it.remove() } } }

    /**
     * Each setter keeps one listener; a later call replaces the earlier one.
     */
    override fun setOnCameraMoveListener(listener: (Double, Double) -> Unit) {
        cameraMove = listener
    }

    override fun setOnCameraIdleListener(listener: (Double, Double) -> Unit) {
        cameraIdle = listener
    }

    override fun setOnMapClickListener(listener: () -> Unit) {
        mapClick = listener
    }

    override fun setOnMarkerMovedListener(listener: (LatLng, Boolean) -> Unit) {
        markerMoved = listener
    }

    override fun setOnPositionListener(listener: LocationPanel.PositionListener) {
        positionListener = listener
    }

    private companion object {
        const val NIGHT_STYLE = """[{"stylers":[{"invert_lightness":true}]}]"""
    }
}
