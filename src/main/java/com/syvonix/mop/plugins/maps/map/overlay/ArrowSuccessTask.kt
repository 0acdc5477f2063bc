/*
 * Sets the loaded bitmap as the polyline's arrow texture and pushes the updated options to the
 * polyline held in the shared reference, if any.
 */
package com.syvonix.mop.plugins.maps.map.overlay

import android.graphics.Bitmap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory

internal class ArrowSuccessTask(
    private val callback: ArrowIconCallback,
    private val bitmap: Bitmap
) : Runnable {

    override fun run() {
        callback.options.arrowTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
        callback.ref.element?.setPolylineOptions(callback.options)
    }
}
