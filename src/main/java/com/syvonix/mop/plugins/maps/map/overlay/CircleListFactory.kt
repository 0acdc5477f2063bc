/*
 * Supplies a new empty mutable list for the map SDK's circle objects on each call.
 */
package com.syvonix.mop.plugins.maps.map.overlay

internal object CircleListFactory : () -> List<com.tencent.tencentmap.mapsdk.maps.model.Circle> {
    override fun invoke(): List<com.tencent.tencentmap.mapsdk.maps.model.Circle> = ArrayList()
}
