/*
 * Builds and updates Tencent map markers from plugin `Marker` models. `addMarker` and `bindMarker`
 * copy alpha, rotation, anchor and tag onto the map marker, then hand icon selection to
 * `loadIcon`. `loadIcon` takes one of two routes. When `MapUtils.shouldShowCallout` is false, it
 * uses a network, local-file or bundled bitmap and also applies the callout's info-window offset.
 * Otherwise it renders a callout view into the icon. The `markerProvider` lambda lets code that
 * runs after `loadIcon` returns, such as the asynchronous image load, reach a marker that may not
 * exist yet when `loadIcon` is called.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import android.util.DisplayMetrics
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.BitmapUtils
import com.syvonix.mop.plugins.maps.common.util.DensityUtils
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.overlay.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.Marker as TencentMarker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import java.io.File

/**
 * Internal entry point that delegates to `applyScaledIcon`, returning the bitmap actually used
 * after any resize to the model's width and height.
 */
internal fun resolveIconBitmap(
    context: Context,
    options: MarkerOptions,
    icon: Bitmap,
    marker: Marker,
    tencentMarker: TencentMarker?,
): Bitmap = applyScaledIcon(context, options, icon, marker, tencentMarker)

/**
 * Applies a model to a marker that already exists on the map, so `markerProvider` returns it at
 * once and icon changes reach the live marker directly.
 */
internal fun bindMarker(
    fragment: TencentMapFragment,
    marker: Marker,
    clusterMarker: TencentMarker,
) {
    clusterMarker.tag = marker
    // A null alpha means fully opaque, and any other value is clamped to 0..1; for example, 1.5
    // becomes 1 and -0.2 becomes 0.
    clusterMarker.alpha = (marker.alpha ?: 1f).coerceAtLeast(0f).coerceAtMost(1f)
    clusterMarker.rotation = marker.rotate
    // Without an explicit anchor, the icon's bottom-centre (0.5, 1) sits on the coordinate.
    marker.anchor?.let { clusterMarker.setAnchor(it.x, it.y) }
        ?: clusterMarker.setAnchor(0.5f, 1f)
    loadIcon(fragment, marker, clusterMarker.options, { clusterMarker })
    showAlwaysInfoWindow(marker, clusterMarker)
}

/**
 * Internal entry point that delegates to `applyInfoWindowOffset`.
 */
internal fun setInfoWindowOffset(
    context: Context,
    markerOptions: MarkerOptions,
    marker: Marker,
    tencentMarker: TencentMarker?,
) {
    applyInfoWindowOffset(context, markerOptions, marker, tencentMarker)
}

internal fun addMarker(
    fragment: TencentMapFragment,
    marker: Marker,
    markerOptions: MarkerOptions? = null,
): TencentMarker {
    // Options passed in by a caller keep any fields already set, but the position is filled from
    // the model when it is missing.
    val markerOptions = markerOptions
        ?: MarkerOptions(TencentLatLng(marker.latitude, marker.longitude))

    if (markerOptions.position == null) {
        markerOptions.position(TencentLatLng(marker.latitude, marker.longitude))
    }

    // A placeholder icon is set first so the options always carry an icon. `loadIcon` below
    // replaces it, either before the marker is created or later when a network image arrives.
    markerOptions.alpha((marker.alpha ?: 1f).coerceAtLeast(0f).coerceAtMost(1f))
        .rotation(marker.rotate)
        .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createPlaceholderBitmap()))
        .zIndex(marker.zIndex ?: 0f)
    marker.anchor?.let { markerOptions.anchor(it.x, it.y) }
        ?: markerOptions.anchor(0.5f, 1f)
    // The lambda captures this variable rather than its value. Synchronous icon paths therefore
    // see null and only change `markerOptions`, which `addMarker` then uses. The asynchronous
    // network callback sees the created marker.
    var tencentMarker: TencentMarker? = null

    loadIcon(fragment, marker, markerOptions, { tencentMarker })

    tencentMarker = fragment.map.addMarker(markerOptions)
    tencentMarker.tag = marker

    showAlwaysInfoWindow(marker, tencentMarker)

    return tencentMarker
}

/**
 * The `!!` calls are safe only because the check just above proves both values are non-null and
 * positive. If either size is missing or zero, the bitmap is used at its current pixel size.
 */
private fun applyScaledIcon(
    context: Context,
    markerOptions: MarkerOptions,
    icon: Bitmap,
    marker: Marker,
    tencentMarker: TencentMarker?,
): Bitmap {
    var bitmap = icon
    var bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
    if ((marker.width ?: 0f) > 0f && (marker.height ?: 0f) > 0f) {
        val w = DensityUtils.dpToPx(context, marker.width!!)
        val h = DensityUtils.dpToPx(context, marker.height!!)
        // Skips an extra bitmap copy when the image already has the requested pixel size.
        if (w != bitmap.width || h != bitmap.height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }
    // Updating both the options and the live marker keeps them consistent if the options object is
    // reused later.
    markerOptions.icon(bitmapDescriptor)
    tencentMarker?.setIcon(bitmapDescriptor)
    return bitmap
}

/**
 * Both offsets default to 0. When both callouts exist, `customCallout` is applied last, so its
 * anchor wins.
 */
private fun applyInfoWindowOffset(
    context: Context,
    markerOptions: MarkerOptions,
    marker: Marker,
    tencentMarker: TencentMarker?,
) {
    var infoWindowOffsetWidth = 0
    var infoWindowOffsetHeight = 0
    marker.callout?.let {
        infoWindowOffsetWidth = DensityUtils.dpToPx(context, it.anchorX)
        infoWindowOffsetHeight = DensityUtils.dpToPx(context, it.anchorY)
    }
    marker.customCallout?.let {
        infoWindowOffsetWidth = DensityUtils.dpToPx(context, it.anchorX)
        infoWindowOffsetHeight = DensityUtils.dpToPx(context, it.anchorY)
    }
    markerOptions.infoWindowOffset(infoWindowOffsetWidth, infoWindowOffsetHeight)
    tencentMarker?.setInfoWindowOffset(infoWindowOffsetWidth, infoWindowOffsetHeight)
}

private fun loadIcon(
    fragment: TencentMapFragment,
    marker: Marker,
    options: MarkerOptions,
    markerProvider: () -> TencentMarker?,
) {
    // Throws if the fragment is not attached to a context.
    val context = fragment.context!!
    // Plain-icon route: no callout is rendered into the icon.
    if (!MapUtils.shouldShowCallout(marker)) {

        val densityDpi = context.resources.displayMetrics.densityDpi
        val iconPath = marker.iconPath
        if (URLUtil.isNetworkUrl(iconPath)) {

            val callback = object : BitmapCallback {

                override fun onLoadSuccess(r: Bitmap) {
                    // If the activity is gone when the image arrives, nothing is applied and the
                    // marker keeps its placeholder icon.
                    fragment.activity?.let { activity ->
                        activity.runOnUiThread(
                            object : Runnable {
                                override fun run() {
                                    // Icons are treated as 480 dpi and scaled to the screen density.
                                    val f = densityDpi.toFloat() / DisplayMetrics.DENSITY_XXHIGH
                                    val dstWidth = (r.width * f).toInt()
                                    val dstHeight = (r.height * f).toInt()
                                    val bitmap = Bitmap.createScaledBitmap(r, dstWidth, dstHeight, true)
                                    val tencentMarker = markerProvider()
                                    resolveIconBitmap(activity, options, bitmap, marker, tencentMarker)
                                    setInfoWindowOffset(activity, options, marker, tencentMarker)
                                }
                            })
                    }
                }

                // A failed download falls back to the bundled default marker drawable.
                override fun onLoadFailure() {
                    fragment.activity?.let { activity ->
                        activity.runOnUiThread(
                            object : Runnable {
                                override fun run() {
                                    val bitmap = BitmapFactory.decodeResource(
                                        activity.resources,
                                        R.drawable.fin_mop_plugins_map_marker
                                    )
                                    val tencentMarker = markerProvider()
                                    resolveIconBitmap(activity, options, bitmap, marker, tencentMarker)
                                    setInfoWindowOffset(activity, options, marker, tencentMarker)
                                }
                            })
                    }
                }
            }

            // Loading is asynchronous, so `loadIcon` returns before either callback runs.
            ImageLoader.get(context).load(iconPath, callback)

        } else {
            var iconPath = iconPath
            if (iconPath != null && iconPath.isNotEmpty()) {
                // A non-URL path is resolved against the app's local files. If the host or config
                // is missing, the path becomes null and the default drawable is used.
                iconPath = fragment.getAppHost()?.appConfig?.getLocalFileAbsolutePath(context, iconPath)
            }
            var bitmap = if (iconPath != null && iconPath.isNotEmpty() && File(iconPath).exists()) {
                val decodeOptions = BitmapFactory.Options().apply {
                    // Decoding from 480 dpi to the screen density gives local files the same
                    // scaling as network images.
                    inDensity = DisplayMetrics.DENSITY_XXHIGH
                    inTargetDensity = densityDpi
                }
                BitmapFactory.decodeFile(iconPath, decodeOptions)
            } else {
                BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            }
            // `decodeFile` returns null for unreadable or non-image files, so the default drawable
            // covers that case too.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.fin_mop_plugins_map_marker
                )
            }
            val tencentMarker = markerProvider()
            resolveIconBitmap(context, options, bitmap, marker, tencentMarker)
            setInfoWindowOffset(context, options, marker, tencentMarker)
        }
    } else {

        // Remembers which descriptor this call installed, so the redraw callback can tell whether
        // the marker still shows it.
        var bitmapDescriptor: BitmapDescriptor? = null

        val viewContext = context

        // The callback passed here re-renders the callout when the view reports a change.
        val view = createCalloutView(
            viewContext,
            fragment.getAppHost(),
            fragment,
            marker,
            false,
            {
                val tencentMarker = markerProvider()
                if (tencentMarker != null) {
                    // Redraws only while the marker's icon is still the descriptor this call
                    // installed, so a newer icon set elsewhere is not overwritten.
                    if (tencentMarker.options.icon == bitmapDescriptor) {
                        val calloutView = createCalloutView(viewContext, fragment.getAppHost(), fragment, marker)!!
                        val icon =
                            BitmapDescriptorFactory.fromBitmap(
                                BitmapUtils.createBitmapFromView(calloutView)
                            )
                        bitmapDescriptor = icon
                        tencentMarker.setIcon(icon)
                    }
                }
            }
        )

        // If no view is produced, the options keep their placeholder icon.
        if (view != null) {

            bitmapDescriptor =
                BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(view))

            options.icon(bitmapDescriptor)

            val tencentMarker = markerProvider()
            tencentMarker?.setIcon(bitmapDescriptor)
        }
    }
}

/**
 * Nothing is shown on the callout route, because the callout is already drawn as the icon.
 */
private fun showAlwaysInfoWindow(
    marker: Marker,
    tencentMarker: TencentMarker,
) {
    if (!MapUtils.shouldShowCallout(marker)) {
        // Example: a callout display of "ALWAYS" with a custom callout display of "BYCLICK" gives
        // false. A custom callout with a null display leaves the plain callout's result unchanged.
        var someCallout = marker.callout?.display?.let {
            it == "ALWAYS"
        } ?: false
        // A custom callout's display setting takes precedence over the plain callout's.
        marker.customCallout?.display?.let {
            someCallout = it == "ALWAYS"
        }

        if (someCallout) {
            tencentMarker.showInfoWindow()
        }
    }
}

/**
 * Re-renders the callout view into the icon of an existing marker without checking
 * `shouldShowCallout`. It uses the same redraw guard as `loadIcon`.
 */
internal fun refreshIcon(
    fragment: TencentMapFragment,
    model: Marker,
    marker: TencentMarker,
) {

    // Throws if the fragment is not attached to a context.
    val context = fragment.context!!
    run {
        var bitmapDescriptor: BitmapDescriptor? = null
        val view = createCalloutView(
            context,
            fragment.getAppHost(),
            fragment,
            model,
            false,
            {
                // Skips the redraw if something else has replaced the icon since this refresh.
                if (marker.options.icon == bitmapDescriptor) {
                    val calloutView = createCalloutView(context, fragment.getAppHost(), fragment, model)!!
                    val icon =
                        BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(calloutView))
                    bitmapDescriptor = icon
                    marker.setIcon(icon)
                }
            }
        )
        if (view != null) {
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(view))
            marker.setIcon(bitmapDescriptor)
        }
    }
}
