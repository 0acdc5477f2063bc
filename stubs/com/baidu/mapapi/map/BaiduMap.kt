// Stand-in for the Baidu map SDK (not served here): a map that keeps its status, overlays and
// settings in plain fields, projects linearly on a 400 x 400 px view and applies status updates at
// once; performMarkerClick, performMapClick, performMapPoiClick and InfoWindow.performClick stand for
// the user's taps.
package com.baidu.mapapi.map

import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds

class MapStatus(@JvmField val target: LatLng, @JvmField val zoom: Float, @JvmField val rotate: Float, @JvmField val overlook: Float) {
    private val span get() = 360.0 / Math.pow(2.0, zoom.toDouble())
    @JvmField val winRound = Rect(0, 0, 400, 400)
    val bound get() = LatLngBounds(LatLng(target.latitude - span / 2, target.longitude - span / 2), LatLng(target.latitude + span / 2, target.longitude + span / 2))
    fun degreesPerPixel() = span / 400
}

class MapStatusUpdate(val apply: (MapStatus) -> MapStatus)

object MapStatusUpdateFactory {
    @JvmStatic fun newLatLng(p: LatLng) = MapStatusUpdate { MapStatus(p, it.zoom, it.rotate, it.overlook) }
    @JvmStatic fun newMapStatus(s: MapStatus) = MapStatusUpdate { s }
    /**
     * The four padding arguments are ignored here, while the real SDK fits the bounds inside the
     * padded view.
     */
    @JvmStatic fun newLatLngBounds(b: LatLngBounds, left: Int, top: Int, right: Int, bottom: Int) = MapStatusUpdate {
        val extent = maxOf(b.northeast.latitude - b.southwest.latitude, b.northeast.longitude - b.southwest.longitude, 1e-6)
        MapStatus(LatLng((b.southwest.latitude + b.northeast.latitude) / 2, (b.southwest.longitude + b.northeast.longitude) / 2),
            (Math.log(360.0 / extent) / Math.log(2.0)).toFloat().coerceIn(3F, 21F), it.rotate, it.overlook)
    }
}

class Projection(private val status: MapStatus) {
    fun fromScreenLocation(p: Point) = LatLng(status.target.latitude + (200 - p.y) * status.degreesPerPixel(), status.target.longitude + (p.x - 200) * status.degreesPerPixel())
}

open class Overlay {
    var isRemoved = false
    fun remove() { isRemoved = true }
}

class BitmapDescriptor(val bitmap: android.graphics.Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic fun fromBitmap(b: android.graphics.Bitmap) = BitmapDescriptor(b)
    @JvmStatic fun fromView(view: View?): BitmapDescriptor? = view?.run {
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        layout(0, 0, measuredWidth, measuredHeight)
        BitmapDescriptor(android.graphics.Bitmap.createBitmap(maxOf(measuredWidth, 1), maxOf(measuredHeight, 1), android.graphics.Bitmap.Config.ARGB_8888).also { draw(android.graphics.Canvas(it)) })
    }
}

class InfoWindow(private var bd: BitmapDescriptor, val position: LatLng, val yOffset: Int, private val listener: OnInfoWindowClickListener?) {
    val bitmapDescriptor get() = bd
    fun setBitmapDescriptor(b: BitmapDescriptor) { bd = b }
    fun performClick() = listener?.onInfoWindowClick()

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick()
    }
}

class Marker : Overlay() {
    var position = LatLng(0.0, 0.0)
    var rotate = 0F
    var alpha = 1F
    var anchorX = 0.5F
    var anchorY = 1F
    var extraInfo = Bundle()
    @set:JvmName("assignIcon") lateinit var icon: BitmapDescriptor
    var zIndex = 0
    var infoWindow: InfoWindow? = null
        private set
    fun setIcon(b: BitmapDescriptor) { icon = b }
    fun showInfoWindow(w: InfoWindow) { infoWindow = w }
    fun hideInfoWindow() { infoWindow = null }
}

abstract class OverlayOptions {
    internal abstract val overlay: Overlay
}

class Stroke(@JvmField val strokeWidth: Int, @JvmField val color: Int)

class Polyline : Overlay() {
    var points = listOf<LatLng>()
    var color = 0
    var width = 0
    var zIndex = 0
}

class PolylineOptions : OverlayOptions() {
    override val overlay = Polyline()
    fun points(p: List<LatLng>) = apply { overlay.points = p }
    fun color(c: Int) = apply { overlay.color = c }
    fun width(w: Int) = apply { overlay.width = w }
    fun zIndex(z: Int) = apply { overlay.zIndex = z }
}

class Circle : Overlay() {
    var center = LatLng(0.0, 0.0)
    var radius = 0
    var fillColor = 0
    var stroke: Stroke? = null
    var zIndex = 0
}

class CircleOptions : OverlayOptions() {
    override val overlay = Circle()
    fun center(p: LatLng) = apply { overlay.center = p }
    fun radius(r: Int) = apply { overlay.radius = r }
    fun fillColor(c: Int) = apply { overlay.fillColor = c }
    fun stroke(s: Stroke) = apply { overlay.stroke = s }
    fun zIndex(z: Int) = apply { overlay.zIndex = z }
}

class Polygon : Overlay() {
    var points = listOf<LatLng>()
    var fillColor = 0
    var stroke: Stroke? = null
    var zIndex = 0
}

class PolygonOptions : OverlayOptions() {
    override val overlay = Polygon()
    fun points(p: List<LatLng>) = apply { overlay.points = p }
    fun fillColor(c: Int) = apply { overlay.fillColor = c }
    fun stroke(s: Stroke) = apply { overlay.stroke = s }
    fun zIndex(z: Int) = apply { overlay.zIndex = z }
}

class MapPoi(val name: String, val position: LatLng)

class MarkerOptions : OverlayOptions() {
    internal val marker = Marker()
    override val overlay get() = marker
    var position: LatLng? = null
        private set
    val icon get() = marker.icon
    fun position(p: LatLng) = apply { position = p; marker.position = p }
    fun rotate(r: Float) = apply { marker.rotate = r }
    fun alpha(a: Float) = apply { marker.alpha = a }
    fun anchor(x: Float, y: Float) = apply { marker.anchorX = x; marker.anchorY = y }
    fun extraInfo(b: Bundle) = apply { marker.extraInfo = b }
    fun icon(b: BitmapDescriptor) = apply { marker.icon = b }
    fun zIndex(z: Int) = apply { marker.zIndex = z }
}

class BaiduMap {
    var mapStatus = MapStatus(LatLng(39.915, 116.404), 12F, 0F, 0F)
    val projection get() = Projection(mapStatus)
    var isMyLocationEnabled = false
    var isTrafficEnabled = false
    var mapType = MAP_TYPE_NORMAL
    var minZoom = 4F
    var maxZoom = 21F
    var myLocationIcon: android.graphics.Bitmap? = null
    private val added = mutableListOf<Overlay>()
    val overlays get() = added.filter { !it.isRemoved }
    val markers get() = overlays.filterIsInstance<Marker>()
    private var markerClick: OnMarkerClickListener? = null
    private var mapClick: OnMapClickListener? = null
    private var statusChange: ((MapStatus) -> Unit)? = null

    fun addOverlay(options: OverlayOptions): Overlay = options.overlay.also { added.add(it) }
    fun setOnMarkerClickListener(l: OnMarkerClickListener) { markerClick = l }
    fun setOnMapClickListener(l: OnMapClickListener) { mapClick = l }
    fun setOnMapStatusChangeListener(l: (MapStatus) -> Unit) { statusChange = l }
    /**
     * duration is ignored, and the listener is called once, synchronously, with the final status.
     * The real SDK animates over the duration instead.
     */
    fun animateMapStatus(update: MapStatusUpdate, duration: Int = 0) {
        mapStatus = update.apply(mapStatus).let { MapStatus(it.target, it.zoom.coerceIn(minZoom, maxZoom), it.rotate, it.overlook) }
        statusChange?.invoke(mapStatus)
    }
    fun setMaxAndMinZoomLevel(max: Float, min: Float) { maxZoom = max; minZoom = min }
    fun performMarkerClick(marker: Marker) = markerClick?.onMarkerClick(marker)
    fun performMapClick(p: LatLng) = mapClick?.onMapClick(p)
    fun performMapPoiClick(poi: MapPoi) = mapClick?.onMapPoiClick(poi)

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    interface OnMapClickListener {
        fun onMapClick(p: LatLng)
        fun onMapPoiClick(poi: MapPoi)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
    }
}

open class SupportMapFragment : android.support.v4.app.Fragment() {
    val baiduMap = BaiduMap()
    /**
     * Returns an empty FrameLayout, where the real fragment shows a map view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = FrameLayout(inflater.context)
}
