/*
 * Gives MarkerLayer its Tencent-specific parts, in the same shape as the Google layer. A creator
 * adds markers to fragment.map or through addTencentMarker and passes each to recordMarker, and
 * removal uses Marker.remove. Listeners forward clicks to handleMarkerClick and
 * handleInfoWindowClick, and the info window adapter builds a callout from the marker's resolved
 * model.
 */
package com.syvonix.mop.plugins.maps.map.markers

import android.content.Context
import android.view.View
import com.syvonix.mop.plugins.maps.map.marker.createCalloutView
import com.syvonix.mop.plugins.maps.map.overlay.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.util.resolveMarker
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

class TencentMarkerLayer(
    private val fragment: TencentMapFragment
) : MarkerLayer<Marker, MarkerOptions>() {

    override fun newCreator(): ClusterResult {
        return TencentMarkerCreator()
    }

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    override fun bindListeners() {
        val map = fragment.map
        map.setOnInfoWindowClickListener(object : TencentMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker) {
                handleInfoWindowClick(marker)
            }

            // Tencent's listener interface also reports the click location. This layer acts only
            // on the marker callback above, so this method does nothing.
            override fun onInfoWindowClickLocation(x: Int, y: Int, w: Int, z: Int) {
            }

        })
        map.setOnMarkerClickListener(object : TencentMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                return handleMarkerClick(marker)
            }
        })

        map.setInfoWindowAdapter(object : TencentMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View? {
                return null
            }

            override fun getInfoWindow(marker: Marker): View {
                // Needs an attached fragment and a marker that resolveMarker can map to a model;
                // otherwise one of the !! checks throws NullPointerException.
                val context: Context = fragment.context!!
                val host = fragment.getAppHost()
                val map = fragment
                val mk = marker.resolveMarker()

                return createCalloutView(
                    context = context,
                    host = host,
                    mapFragment = map,
                    marker = mk!!
                )!!
            }

        })
    }

    private inner class TencentMarkerCreator : ClusterResult() {

        override fun addMarker(opts: MarkerOptions, marker: com.syvonix.mop.plugins.maps.map.model.Marker?): Marker {
            // With a null model marker the options go straight to fragment.map; otherwise
            // addTencentMarker on the fragment creates the marker. Both results go through
            // recordMarker before being returned.
            val tenMarker = if (marker == null) {
                val map = fragment.map
                map.addMarker(opts)
            } else {
                fragment.addTencentMarker(marker, opts)
            }
            super.recordMarker(tenMarker)
            return tenMarker
        }
    }
}
