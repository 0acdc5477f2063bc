// Stand-in for the Google Maps SDK model types (play-services-maps is served only for androidx):
// plain objects that keep what the map component sets on them.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import java.io.Serializable

/**
 * There is no range check here, so values are kept as given. The SDK clamps latitude to -90..90
 * and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double) : Serializable

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /**
     * This is a plain range test on each axis, so bounds that cross the 180th meridian (southwest
     * longitude greater than northeast) contain no point here. The SDK treats such bounds as
     * wrapping. build() below likewise takes the plain minimum and maximum longitudes.
     */
    fun contains(p: LatLng) = p.latitude in southwest.latitude..northeast.latitude && p.longitude in southwest.longitude..northeast.longitude
    val center get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(p: LatLng) = apply { points.add(p) }
        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }), LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
        }
    }
}

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) : Serializable {
    class Builder {
        private var p = CameraPosition(LatLng(0.0, 0.0), 0F, 0F, 0F)
        fun target(t: LatLng) = apply { p = p.copy(target = t) }
        fun zoom(z: Float) = apply { p = p.copy(zoom = z) }
        fun bearing(b: Float) = apply { p = p.copy(bearing = b) }
        fun tilt(t: Float) = apply { p = p.copy(tilt = t) }
        fun build() = p
    }
}

class BitmapDescriptor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap?) = BitmapDescriptor(bitmap)
}

class MapStyleOptions(val json: String)

class PointOfInterest(val latLng: LatLng, val placeId: String, val name: String)

object JointType {
    const val ROUND = 2
}

open class Cap
class RoundCap : Cap()

class MarkerOptions {
    var position: LatLng? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var alpha = 1F; private set
    var rotation = 0F; private set
    var zIndex = 0F; private set
    var anchorU = 0.5F; private set
    var anchorV = 1F; private set
    var infoWindowAnchorU = 0.5F; private set
    var infoWindowAnchorV = 0F; private set
    fun position(p: LatLng) = apply { position = p }
    fun icon(i: BitmapDescriptor?) = apply { icon = i }
    fun alpha(a: Float) = apply { alpha = a }
    fun rotation(r: Float) = apply { rotation = r }
    fun zIndex(z: Float) = apply { zIndex = z }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun infoWindowAnchor(u: Float, v: Float) = apply { infoWindowAnchorU = u; infoWindowAnchorV = v }
}

class Marker(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    var position: LatLng = options.position ?: LatLng(0.0, 0.0)
    var rotation = options.rotation
    var alpha = options.alpha
    val zIndex = options.zIndex
    var iconDescriptor = options.icon; private set
    var tag: Any? = null
    var isInfoWindowShown = false; private set
    var infoWindowAnchor = options.infoWindowAnchorU to options.infoWindowAnchorV; private set
    fun setIcon(i: BitmapDescriptor?) { iconDescriptor = i }
    fun setInfoWindowAnchor(u: Float, v: Float) { infoWindowAnchor = u to v }
    fun showInfoWindow() { isInfoWindowShown = true }
    fun hideInfoWindow() { isInfoWindowShown = false }
    fun remove() = onRemove(this)
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0xFF000000.toInt(); private set
    var width = 10F; private set
    var zIndex = 0F; private set
    fun addAll(p: Iterable<LatLng>) = apply { points.addAll(p) }
    /**
     * The joint type, and the caps in startCap and endCap, are ignored and not kept here. The SDK
     * stores them for drawing the line.
     */
    fun jointType(t: Int) = this
    fun startCap(c: Cap) = this
    fun endCap(c: Cap) = this
    fun color(c: Int) = apply { color = c }
    fun width(w: Float) = apply { width = w }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class CircleOptions {
    var center: LatLng? = null; private set
    var radius = 0.0; private set
    var strokeColor = 0; private set
    var fillColor = 0; private set
    var strokeWidth = 10F; private set
    var zIndex = 0F; private set
    fun center(c: LatLng) = apply { center = c }
    fun radius(r: Double) = apply { radius = r }
    fun strokeColor(c: Int) = apply { strokeColor = c }
    fun fillColor(c: Int) = apply { fillColor = c }
    fun strokeWidth(w: Float) = apply { strokeWidth = w }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class PolygonOptions {
    val points = mutableListOf<LatLng>()
    var strokeColor = 0; private set
    var fillColor = 0; private set
    var strokeWidth = 10F; private set
    var zIndex = 0F; private set
    fun addAll(p: Iterable<LatLng>) = apply { points.addAll(p) }
    /**
     * Ignored here as well, while the SDK keeps the stroke joint type.
     */
    fun strokeJointType(t: Int) = this
    fun strokeColor(c: Int) = apply { strokeColor = c }
    fun fillColor(c: Int) = apply { fillColor = c }
    fun strokeWidth(w: Float) = apply { strokeWidth = w }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class Polyline(val options: PolylineOptions, private val onRemove: (Any) -> Unit) {
    val points get() = options.points
    fun remove() = onRemove(this)
}

class Circle(val options: CircleOptions, private val onRemove: (Any) -> Unit) {
    fun remove() = onRemove(this)
}

class Polygon(val options: PolygonOptions, private val onRemove: (Any) -> Unit) {
    fun remove() = onRemove(this)
}

class VisibleRegion(val nearLeft: LatLng, val nearRight: LatLng, val farLeft: LatLng, val farRight: LatLng, val latLngBounds: LatLngBounds)
