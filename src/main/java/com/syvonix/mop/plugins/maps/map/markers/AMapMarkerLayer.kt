/*
 * Gives MarkerLayer its AMap-specific parts. The creator from newCreator adds each marker to the
 * map and passes it to recordMarker, and removeMarker takes it off the map. The info window
 * adapter that bindListeners installs builds each callout from the marker's resolved model through
 * createCalloutView.
 */
package com.syvonix.mop.plugins.maps.map.markers

import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.marker.createCalloutView
import com.syvonix.mop.plugins.maps.map.util.resolveMarker

/**
 * Renders clustered markers on an AMap map. Marker clicks and info window clicks are passed to the
 * shared handlers in MarkerLayer.
 */
class AMapMarkerLayer(
    private val fragment: AMapFragment
) : MarkerLayer<Marker, MarkerOptions>() {

    override fun newCreator(): ClusterResult {
        return AMapMarkerCreator()
    }

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    override fun bindListeners() {
        // bindListeners reads fragment.map, so the fragment's map must already exist when this
        // runs.
        val aMap = fragment.map
        aMap.setOnInfoWindowClickListener(object : AMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker?) {
                handleInfoWindowClick(marker)
            }
        })
        aMap.setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                // The Boolean from handleMarkerClick goes back to AMap as the answer to whether
                // the click was consumed.
                return handleMarkerClick(marker)
            }
        })

        aMap.setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View? {
                // No content view is offered; the window view comes from getInfoWindow.
                return null
            }

            override fun getInfoWindow(marker: Marker): View {
                // Throws if the fragment has no context, as when it is detached. The later !!
                // checks also throw when resolveMarker yields null or createCalloutView returns
                // null.
                val context = fragment.context!!
                if (marker.`object` == null) {
                    // a marker without attached data gets an empty info window
                    return View(context)
                }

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

    private inner class AMapMarkerCreator : ClusterResult() {

        override fun addMarker(opts: MarkerOptions, marker: com.syvonix.mop.plugins.maps.map.model.Marker?): Marker {
            // With a null model marker the options are added straight to the map; otherwise
            // addAMapMarker on the fragment builds the marker from the model. Either way, the
            // result passes through recordMarker before it is returned.
            val aMarker =if (marker == null) {
                val aMap = fragment.map
                aMap.addMarker(opts)
            } else {
                fragment.addAMapMarker(marker, opts)
            }
            super.recordMarker(aMarker)
            return aMarker
        }
    }
}
