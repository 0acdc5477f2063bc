/*
 * Routes the outcome of loading the arrow bitmap to the UI thread, where a success or fallback
 * task sets the texture on the shared options and re-applies them to the polyline.
 */
package com.syvonix.mop.plugins.maps.map.overlay

import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

internal class ArrowIconCallback(
    private val fragment: TencentMapFragment,
    internal val options: PolylineOptions,
    internal val ref: Ref.ObjectRef<Polyline?>
) : BitmapCallback {

    override fun onLoadSuccess(bitmap: Bitmap) {
        // With no attached activity the result is silently dropped.
        fragment.activity?.runOnUiThread(ArrowSuccessTask(this, bitmap))
    }

    override fun onLoadFailure() {
        fragment.activity?.runOnUiThread(ArrowFallbackTask(this))
    }
}
