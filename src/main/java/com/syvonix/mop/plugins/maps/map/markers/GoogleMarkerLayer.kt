/*
 * Gives MarkerLayer its Google-specific parts. Each marker made by the creator from newCreator
 * goes onto fragment.googleMap and through recordMarker, and removeMarker only calls
 * Marker.remove. getInfoWindow either returns a callout view or throws, so Google Maps never falls
 * back to getInfoContents or its default window.
 */
package com.syvonix.mop.plugins.maps.map.markers

import android.content.Context
import android.view.View
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.marker.addGoogleMarker
import com.syvonix.mop.plugins.maps.map.marker.createCalloutView
import com.syvonix.mop.plugins.maps.map.util.resolveMarker
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Renders clustered markers on a Google map. Marker clicks and info window clicks are passed to
 * the shared handlers in MarkerLayer.
 */
class GoogleMarkerLayer(private val fragment: GoogleMapFragment) :
    MarkerLayer<Marker, MarkerOptions>() {

    override fun newCreator(): ClusterResult {
        return GoogleMarkerCreator()
    }

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    override fun bindListeners() {
        val googleMap = fragment.googleMap
        googleMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker?) {
                handleInfoWindowClick(marker)
            }
        })
        googleMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                // Returning true stops Google Maps' default behaviour of centring on the marker
                // and opening its info window; returning false lets that behaviour run.
                return handleMarkerClick(marker)
            }
        })

        googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View? {
                return null
            }

            override fun getInfoWindow(marker: Marker): View {
                // Unlike the AMap layer, a marker without attached data does not get an empty
                // view. resolveMarker must yield a model or mk!! throws, and a detached fragment
                // with a null context throws here.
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

    private inner class GoogleMarkerCreator : ClusterResult() {

        override fun addMarker(
            opts: MarkerOptions,
            marker: com.syvonix.mop.plugins.maps.map.model.Marker?
        ): Marker {
            // A null model marker adds the options straight to googleMap; otherwise the imported
            // addGoogleMarker extension on the fragment builds it from the model. Both results go
            // through recordMarker.
            val gMarker = if (marker == null) {
                val googleMap = fragment.googleMap
                googleMap.addMarker(opts)
            } else {
                fragment.addGoogleMarker(marker, opts)
            }
            super.recordMarker(gMarker)
            return gMarker
        }
    }
}
