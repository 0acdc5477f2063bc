/*
 * Binds the generic ClusterManager to a Tencent map fragment, using a TencentMarkerLayer for
 * markers and a TencentClusterRenderer created and initialized at construction, so the fragment
 * must already have a context.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.cluster.renderer.TencentClusterRenderer
import com.syvonix.mop.plugins.maps.map.markers.TencentMarkerLayer
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.overlay.TencentMapFragment
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

class TencentClusterManager(private val fragment: TencentMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(TencentMarkerLayer(fragment)) {

    init {
        val context = fragment.context!!.applicationContext
        val map = fragment.map
        renderer = TencentClusterRenderer(context, map, this)
        renderer.initialize()
    }

    override fun readZoom(cameraPosition: Any): Float {
        // The cast means only a Tencent CameraPosition, as returned by getCameraPosition, is
        // accepted; zoom is passed through unchanged.
        return (cameraPosition as CameraPosition).zoom
    }

    override fun getCameraPosition(): Any {
        return fragment.map.cameraPosition
    }

}
