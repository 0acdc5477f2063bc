/*
 * Gives MarkerLayer its Baidu-specific parts: a creator that adds each marker and passes it to
 * recordMarker, removal that hides the info window before removing the marker, and a click
 * listener routed to handleMarkerClick. Unlike the AMap, Google and Tencent layers, it sets no
 * info window listener or adapter.
 */
package com.syvonix.mop.plugins.maps.map.markers

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment

class BaiduMarkerLayer(fragment: BaiduMapFragment) : MarkerLayer<Marker, MarkerOptions>() {

    private val fragment = fragment

    override fun newCreator(): ClusterResult {
        return BaiduMarkerCreator()
    }

    override fun removeMarker(marker: Marker) {
        // Hiding first closes any info window attached to this marker before the marker is
        // removed.
        marker.hideInfoWindow()
        marker.remove()
    }

    override fun bindListeners() {
        val baiduMap = fragment.baiduMap
        baiduMap.setOnMarkerClickListener(object : BaiduMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                return handleMarkerClick(marker)
            }
        })
    }

    inner class BaiduMarkerCreator : ClusterResult() {

        override fun addMarker(opts: MarkerOptions, marker: com.syvonix.mop.plugins.maps.map.model.Marker?): Marker {
            // addOverlay returns the general Overlay type, so both paths' results are cast to
            // Marker. The cast throws ClassCastException if either path yields an overlay that is
            // not a Marker.
            val bdMarker = if (marker == null) {
                val baiduMap = fragment.baiduMap
                baiduMap.addOverlay(opts)
            } else {
                fragment.addBaiduMarker(marker, opts)
            }
            super.recordMarker(bdMarker as Marker)
            return bdMarker as Marker
        }
    }
}
