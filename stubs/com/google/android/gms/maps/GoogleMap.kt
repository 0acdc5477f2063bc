// Stand-in for the Google Maps SDK (play-services-maps is served only for androidx, which cannot
// hold support-library fragments): a map that keeps its camera, markers, overlays and settings in
// plain fields, projects linearly on a 400 x 400 px view, and calls the listeners set on it. Camera
// moves end at once (start, then idle); perform* stand for the user's taps.
package com.google.android.gms.maps

import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.android.gms.maps.model.*
import java.io.Serializable
import kotlin.math.pow

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class GoogleMapOptions : Serializable {
    var camera: CameraPosition? = null; private set
    var tiltGestures = true; private set
    var zoomGestures = true; private set
    var scrollGestures = true; private set
    var rotateGestures = true; private set
    fun camera(c: CameraPosition) = apply { camera = c }
    fun tiltGesturesEnabled(e: Boolean) = apply { tiltGestures = e }
    fun zoomGesturesEnabled(e: Boolean) = apply { zoomGestures = e }
    /**
     * The flag is ignored and not kept here. The Google Maps SDK stores it, and the map shows or
     * hides its zoom buttons to match.
     */
    fun zoomControlsEnabled(e: Boolean) = this
    fun scrollGesturesEnabled(e: Boolean) = apply { scrollGestures = e }
    fun rotateGesturesEnabled(e: Boolean) = apply { rotateGestures = e }
}

class CameraUpdate internal constructor(val apply: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    fun newLatLng(p: LatLng) = CameraUpdate { it.copy(target = p) }
    fun newLatLngZoom(p: LatLng, zoom: Float) = CameraUpdate { it.copy(target = p, zoom = zoom) }
    fun zoomTo(zoom: Float) = CameraUpdate { it.copy(zoom = zoom) }
    fun newCameraPosition(c: CameraPosition) = CameraUpdate { c }
    fun newLatLngBounds(b: LatLngBounds, padding: Int) = CameraUpdate {
        val span = maxOf(b.northeast.latitude - b.southwest.latitude, b.northeast.longitude - b.southwest.longitude, 1e-6)
        val zoom = kotlin.math.log2(360 * (GoogleMap.SIZE - 2 * padding).coerceAtLeast(1) / (256 * span)).toFloat()
        it.copy(target = b.center, zoom = zoom.coerceIn(3F, 20F))
    }
}

class UiSettings {
    var isMyLocationButtonEnabled = true
    var isCompassEnabled = true
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

class Projection(private val camera: CameraPosition) {
    /**
     * This is a flat linear projection around the camera target on the fixed 400 px view, with the
     * same degrees per pixel on both axes and at every latitude. The Google Maps SDK uses Web
     * Mercator on the real view size, so away from the equator latitudes land elsewhere. Example:
     * at zoom 2, 360 / (256 * 4) = 0.3515625 degrees per pixel, so the view spans about 140.6
     * degrees.
     */
    private val degPerPx = 360 / (256 * 2.0.pow(camera.zoom.toDouble()))
    fun fromScreenLocation(p: Point) = LatLng(camera.target.latitude + (GoogleMap.SIZE / 2 - p.y) * degPerPx, camera.target.longitude + (p.x - GoogleMap.SIZE / 2) * degPerPx)
    fun toScreenLocation(l: LatLng) = Point(
        (GoogleMap.SIZE / 2 + (l.longitude - camera.target.longitude) / degPerPx).toInt(),
        (GoogleMap.SIZE / 2 - (l.latitude - camera.target.latitude) / degPerPx).toInt()
    )
    val visibleRegion: VisibleRegion
        get() {
            val s = GoogleMap.SIZE
            val nl = fromScreenLocation(Point(0, s)); val nr = fromScreenLocation(Point(s, s))
            val fl = fromScreenLocation(Point(0, 0)); val fr = fromScreenLocation(Point(s, 0))
            return VisibleRegion(nl, nr, fl, fr, LatLngBounds(nl, fr))
        }
}

class GoogleMap internal constructor(options: GoogleMapOptions?) {
    fun interface OnMapLoadedCallback { fun onMapLoaded() }
    fun interface OnMapClickListener { fun onMapClick(latLng: LatLng) }
    fun interface OnCameraMoveStartedListener { fun onCameraMoveStarted(reason: Int) }
    fun interface OnCameraMoveCanceledListener { fun onCameraMoveCanceled() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMyLocationChangeListener { fun onMyLocationChange(location: Location) }
    fun interface OnMyLocationClickListener { fun onMyLocationClick(location: Location) }
    fun interface OnPoiClickListener { fun onPoiClick(poi: PointOfInterest) }
    fun interface OnInfoWindowCloseListener { fun onInfoWindowClose(marker: Marker) }
    fun interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker?) }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker?): Boolean }
    fun interface CancelableCallback { fun onFinish() }
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_HYBRID = 4
        const val SIZE = 400
    }

    var cameraPosition = options?.camera ?: CameraPosition(LatLng(0.0, 0.0), 2F, 0F, 0F); private set
    val uiSettings = UiSettings().apply {
        options?.let {
            isRotateGesturesEnabled = it.rotateGestures; isScrollGesturesEnabled = it.scrollGestures
            isZoomGesturesEnabled = it.zoomGestures; isTiltGesturesEnabled = it.tiltGestures
        }
    }
    var minZoomLevel = 2F; private set
    var maxZoomLevel = 21F; private set
    var isTrafficEnabled = false
    var isBuildingsEnabled = true
    var isMyLocationEnabled = false
    var mapType = MAP_TYPE_NORMAL
    var mapStyle: MapStyleOptions? = null; private set
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    val circles = mutableListOf<Circle>()
    val polygons = mutableListOf<Polygon>()
    var onMapLoaded: OnMapLoadedCallback? = null; private set
    var onMapClick: OnMapClickListener? = null; private set
    var onCameraMoveStarted: OnCameraMoveStartedListener? = null; private set
    var onCameraMoveCanceled: OnCameraMoveCanceledListener? = null; private set
    var onCameraIdle: OnCameraIdleListener? = null; private set
    var onMyLocationChange: OnMyLocationChangeListener? = null; private set
    var onMyLocationClick: OnMyLocationClickListener? = null; private set
    var onPoiClick: OnPoiClickListener? = null; private set
    var onInfoWindowClose: OnInfoWindowCloseListener? = null; private set
    var onInfoWindowClick: OnInfoWindowClickListener? = null; private set
    var onMarkerClick: OnMarkerClickListener? = null; private set
    var infoWindowAdapter: InfoWindowAdapter? = null; private set

    val projection get() = Projection(cameraPosition)

    fun setMinZoomPreference(z: Float) { minZoomLevel = z }
    fun setMaxZoomPreference(z: Float) { maxZoomLevel = z }
    /**
     * Always reports success here and never reads the JSON. The SDK returns false when the style
     * cannot be parsed.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean { mapStyle = style; return true }
    /**
     * The callback runs on the next main-loop turn after it is set, because there is no rendering
     * to wait for. The SDK calls it only once the map has finished rendering.
     */
    fun setOnMapLoadedCallback(l: OnMapLoadedCallback?) { onMapLoaded = l; Handler(Looper.getMainLooper()).post { onMapLoaded?.onMapLoaded() } }
    fun setOnMapClickListener(l: OnMapClickListener?) { onMapClick = l }
    fun setOnCameraMoveStartedListener(l: OnCameraMoveStartedListener?) { onCameraMoveStarted = l }
    fun setOnCameraMoveCanceledListener(l: OnCameraMoveCanceledListener?) { onCameraMoveCanceled = l }
    fun setOnCameraIdleListener(l: OnCameraIdleListener?) { onCameraIdle = l }
    fun setOnMyLocationChangeListener(l: OnMyLocationChangeListener?) { onMyLocationChange = l }
    fun setOnMyLocationClickListener(l: OnMyLocationClickListener?) { onMyLocationClick = l }
    fun setOnPoiClickListener(l: OnPoiClickListener?) { onPoiClick = l }
    fun setOnInfoWindowCloseListener(l: OnInfoWindowCloseListener?) { onInfoWindowClose = l }
    fun setOnInfoWindowClickListener(l: OnInfoWindowClickListener?) { onInfoWindowClick = l }
    fun setOnMarkerClickListener(l: OnMarkerClickListener?) { onMarkerClick = l }
    fun setInfoWindowAdapter(a: InfoWindowAdapter?) { infoWindowAdapter = a }

    fun addMarker(o: MarkerOptions) = Marker(o) { markers.remove(it) }.also { markers.add(it) }
    fun addPolyline(o: PolylineOptions) = Polyline(o) { polylines.remove(it) }.also { polylines.add(it) }
    fun addCircle(o: CircleOptions) = Circle(o) { circles.remove(it) }.also { circles.add(it) }
    fun addPolygon(o: PolygonOptions) = Polygon(o) { polygons.remove(it) }.also { polygons.add(it) }

    fun moveCamera(update: CameraUpdate) = animateCamera(update, 0, null)

    /**
     * durationMs is ignored and the move ends at once, with the started, finish and idle callbacks
     * running in that order inside this call. onCameraMoveCanceled is never called. The SDK
     * instead animates over the duration and can cancel the move.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        onCameraMoveStarted?.onCameraMoveStarted(3)
        val next = update.apply(cameraPosition)
        cameraPosition = next.copy(zoom = next.zoom.coerceIn(minZoomLevel, maxZoomLevel))
        callback?.onFinish()
        onCameraIdle?.onCameraIdle()
    }

    fun performMapClick(p: LatLng) = onMapClick?.onMapClick(p)
    fun performMarkerClick(m: Marker) = onMarkerClick?.onMarkerClick(m)
    fun performInfoWindowClick(m: Marker) = onInfoWindowClick?.onInfoWindowClick(m)
    fun performPoiClick(poi: PointOfInterest) = onPoiClick?.onPoiClick(poi)
    fun performCameraMove(update: CameraUpdate) = animateCamera(update, 0, null)
}

/** Holds a [GoogleMap] built from the options given to [newInstance] and hands it to getMapAsync callers. */
open class SupportMapFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(options: GoogleMapOptions) = SupportMapFragment().apply { arguments = Bundle().apply { putSerializable("MapOptions", options) } }
    }

    private val googleMapInstance by lazy { GoogleMap(arguments?.getSerializable("MapOptions") as? GoogleMapOptions) }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (isAdded) callback.onMapReady(googleMapInstance) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RelativeLayout(inflater.context).apply {
            addView(View(context).apply { tag = "GoogleWatermark" }, RelativeLayout.LayoutParams(40, 20))
        }
}
