/*
 * Binds the generic ClusterManager to a Baidu map fragment, with a BaiduMarkerLayer for markers
 * and a BaiduClusterRenderer initialized at construction; the fragment must already have a
 * context.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.renderer.BaiduClusterRenderer
import com.syvonix.mop.plugins.maps.map.markers.BaiduMarkerLayer
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

class BaiduClusterManager(private val fragment: BaiduMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(BaiduMarkerLayer(fragment)) {

    init {
        val context = fragment.context!!.applicationContext
        renderer = BaiduClusterRenderer(context, fragment.baiduMap, this)
        renderer.initialize()
    }

    override fun readZoom(cameraPosition: Any): Float {
        // Baidu's zoom is lowered by one, e.g. 16 reads as 15, which matches the scale that
        // BaiduMapBridge.getZoom reports.
        return (cameraPosition as MapStatus).zoom - 1
    }

    override fun getCameraPosition(): Any {
        return fragment.baiduMap.mapStatus
    }

}
