/*
 * Supplies a new empty mutable list for the map SDK's polygon objects on each call.
 */
package com.syvonix.mop.plugins.maps.map.overlay

internal object PolygonListFactory : () -> List<com.tencent.tencentmap.mapsdk.maps.model.Polygon> {
    override fun invoke(): List<com.tencent.tencentmap.mapsdk.maps.model.Polygon> = ArrayList()
}
