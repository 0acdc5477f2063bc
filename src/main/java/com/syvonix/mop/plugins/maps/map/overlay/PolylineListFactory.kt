/*
 * Supplies a new empty mutable list for the map SDK's polyline objects on each call.
 */
package com.syvonix.mop.plugins.maps.map.overlay

internal object PolylineListFactory : () -> List<com.tencent.tencentmap.mapsdk.maps.model.Polyline> {
    override fun invoke(): List<com.tencent.tencentmap.mapsdk.maps.model.Polyline> = ArrayList()
}
