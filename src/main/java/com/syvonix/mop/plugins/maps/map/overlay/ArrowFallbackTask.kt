/*
 * Falls back to the bundled footprint drawable as the polyline arrow texture when the arrow bitmap
 * fails to load.
 */
package com.syvonix.mop.plugins.maps.map.overlay

import com.syvonix.mop.plugins.maps.R
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory

internal class ArrowFallbackTask(private val callback: ArrowIconCallback) : Runnable {

    override fun run() {
        callback.options.arrowTexture(
            BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print_tencent)
        )
        // Skipped when the shared reference holds no polyline.
        callback.ref.element?.setPolylineOptions(callback.options)
    }
}
