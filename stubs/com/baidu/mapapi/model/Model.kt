// Stand-in for the Baidu map SDK's model types (the SDK is not served here): plain coordinate holders.
package com.baidu.mapapi.model

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    fun contains(p: LatLng) = p.latitude in southwest.latitude..northeast.latitude && p.longitude in southwest.longitude..northeast.longitude

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(p: LatLng) = apply { points.add(p) }
        fun build() = LatLngBounds(LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }), LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
    }
}
