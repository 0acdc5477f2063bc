/*
 * Builds and refreshes AMap markers from the plugin's Marker model. addMarker and
 * updateClusterMarker fill a MarkerOptions, hand it to loadIcon, and pass a lambda that returns
 * the live AMap marker, which may still be null while loadIcon runs synchronously. loadIcon picks
 * the icon from a rendered callout view, a network image, a local file or the bundled default
 * drawable. Image icons are then sized by setScaledIcon and given an info window offset before the
 * options are pushed to the marker, if one exists. Callout views may re-render later through a
 * callback, which replaces the icon only when the marker still shows the one first made.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import android.util.DisplayMetrics
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.BitmapUtils
import com.syvonix.mop.plugins.maps.common.util.DensityUtils
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import java.io.File

fun updateMarkerViewIcon(
    fragment: AMapFragment,
    model: Marker,
    marker: com.amap.api.maps.model.Marker,
) {
    val context = fragment.context!!
    // Assigned only after the view is built; the re-render check compares against it, so it must
    // be the descriptor actually set on the marker.
    var viewIcon: BitmapDescriptor? = null
    val view = createCalloutView(
        context, fragment.getAppHost(), fragment, model, false,
        {
            // Re-render only while the marker still shows the icon made here
            if (marker.icons.contains(viewIcon)) {
                val newView = createCalloutView(context, fragment.getAppHost(), fragment, model)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(newView!!)))
            }
        }
    )
    // A null view leaves the marker's current icon untouched.
    if (view != null) {
        viewIcon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(view))
        marker.setIcon(viewIcon)
    }
}

private fun setScaledIcon(
    context: Context,
    options: MarkerOptions,
    bitmap: Bitmap,
    marker: Marker,
) {
    var icon = BitmapDescriptorFactory.fromBitmap(bitmap)
    // Scaling applies only when both width and height are positive; a missing size counts as zero,
    // so the bitmap keeps its own size. Sizes are in dp, and the bitmap is rescaled only if the
    // converted pixels differ from its current size.
    if ((marker.width ?: 0f) > 0 && (marker.height ?: 0f) > 0) {
        val newWidth = DensityUtils.dpToPx(context, marker.width!!)
        val newHeight = DensityUtils.dpToPx(context, marker.height!!)
        if (newWidth != bitmap.width || newHeight != bitmap.height) {
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            icon = BitmapDescriptorFactory.fromBitmap(scaledBitmap)
        }
    }
    options.icon(icon)
}

/**
 * Must run after the icon is set, since the offset reads options.icon size. A customCallout's
 * anchor overrides a callout's, both in dp. The extra terms compensate for an anchor away from
 * bottom centre: with anchorU 0, anchorV 0.5 and a 100x80 icon they add 50 to x and 40 to y.
 */
private fun computeInfoWindowOffset(
    context: Context,
    options: MarkerOptions,
    marker: Marker,
) {
    var offsetX = 0
    var offsetY = 0
    marker.callout?.let { callout ->
        offsetX = DensityUtils.dpToPx(context, callout.anchorX)
        offsetY = DensityUtils.dpToPx(context, callout.anchorY)
    }
    marker.customCallout?.let { callout ->
        offsetX = DensityUtils.dpToPx(context, callout.anchorX)
        offsetY = DensityUtils.dpToPx(context, callout.anchorY)
    }
    options.setInfoWindowOffset(
        offsetX + ((0.5f - options.anchorU) * options.icon.width).toInt(),
        offsetY + ((1.0f - options.anchorV) * options.icon.height).toInt()
    )
}

// Sets the icon of the options and pushes them to the marker returned by the callback, if there is one yet
private fun loadIcon(
    fragment: AMapFragment,
    marker: Marker,
    options: MarkerOptions,
    callback: () -> com.amap.api.maps.model.Marker?,
) {
    val context = fragment.context!!
    // In this branch the rendered callout view becomes the icon itself.
    if (MapUtils.shouldShowCallout(marker)) {
        var textViewIcon: BitmapDescriptor? = null
        val view = createCalloutView(
            context, fragment.getAppHost(), fragment, marker, false,
            {
                // The callback may fire after addMarker has returned, so the marker is fetched
                // here at call time rather than captured.
                val amapMarker = callback()
                if (amapMarker != null && amapMarker.icons.contains(textViewIcon)) {
                    val newView = createCalloutView(context, fragment.getAppHost(), fragment, marker)
                    amapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(newView!!)))
                }
            }
        )
        if (view != null) {
            textViewIcon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(view))
            options.icon(textViewIcon)
            // When called from addMarker this is still null, so the icon reaches the map through
            // the options later passed to addMarker.
            val amapMarker = callback()
            amapMarker?.setMarkerOptions(options)
        }
    } else {
        val densityDpi = context.resources.displayMetrics.densityDpi
        val iconPath = marker.iconPath
        if (URLUtil.isNetworkUrl(iconPath)) {
            // The load finishes asynchronously; IconLoadCallback applies the icon later, by which
            // time the callback returns the added marker.
            ImageLoader.get(context).load(iconPath, IconLoadCallback(fragment, densityDpi, options, marker, callback))
        } else {
            val localPath = if (iconPath == null || iconPath.isEmpty()) {
                null
            } else {
                fragment.getAppHost()?.appConfig?.getLocalFileAbsolutePath(context, iconPath)
            }
            // A missing path, an unresolved path or an absent file falls back to the bundled
            // marker drawable.
            var bitmap = if (localPath.isNullOrEmpty() || !File(localPath).exists()) {
                BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            } else {
                // Icon files are treated as drawn for 480 dpi
                val options = BitmapFactory.Options()
                // For example a 300 px wide file on a 320 dpi screen decodes to 200 px wide.
                options.inDensity = DisplayMetrics.DENSITY_XXHIGH
                options.inTargetDensity = densityDpi
                BitmapFactory.decodeFile(localPath, options)
            }
            // decodeFile returns null for files it cannot decode, so the default drawable is used
            // here too.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            }
            setScaledIcon(context, options, bitmap, marker)
            computeInfoWindowOffset(context, options, marker)
            val amapMarker = callback()
            amapMarker?.setMarkerOptions(options)
        }
    }
}

fun addMarker(
    fragment: AMapFragment,
    marker: Marker,
    options: MarkerOptions? = null,
): com.amap.api.maps.model.Marker {
    val options = options ?: MarkerOptions()
    // A position already set by the caller is kept.
    if (options.position == null) {
        options.position(LatLng(marker.latitude, marker.longitude))
    }
    // A placeholder icon is set first so the options carry an icon until loadIcon replaces it.
    options.alpha(marker.alpha ?: 1f)
        .rotateAngle(MapUtils.invertAngle(marker.rotate))
        .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createPlaceholderBitmap()))
        .zIndex(marker.zIndex ?: 0f)
    marker.anchor?.also { options.anchor(it.x, it.y) }
    // Read lazily by the callback: null during the synchronous part of loadIcon, then assigned
    // once the marker exists so later asynchronous loads can update it.
    var ref: com.amap.api.maps.model.Marker? = null
    loadIcon(fragment, marker, options, { ref })
    val amapMarker = fragment.map.addMarker(options)
    ref = amapMarker
    // Attaches the model so it can be read back from the AMap marker.
    amapMarker.setObject(marker)
    showInfoWindowIfAlways(fragment, marker, amapMarker)
    return amapMarker
}

private fun showInfoWindowIfAlways(
    fragment: AMapFragment,
    marker: Marker,
    amapMarker: com.amap.api.maps.model.Marker,
) {
    // Info windows are used only when the callout is not drawn into the icon. A customCallout with
    // a non-null display overrides the callout's setting.
    if (!MapUtils.shouldShowCallout(marker)) {
        var show = marker.callout?.display == "ALWAYS"
        marker.customCallout?.also {
            it.display?.let { display ->
                show = display == "ALWAYS"
            }
        }
        if (show) {
            // Posting defers the call to a later pass of the UI loop; with no fragment view
            // nothing is shown.
            fragment.view?.post {
                amapMarker.showInfoWindow()
            }
        }
    }
}

fun updateClusterMarker(
    fragment: AMapFragment,
    marker: Marker,
    clusterMarker: com.amap.api.maps.model.Marker,
) {
    clusterMarker.setObject(marker)
    clusterMarker.setAlpha(marker.alpha ?: 1f)
    clusterMarker.setRotateAngle(MapUtils.invertAngle(marker.rotate))
    marker.anchor?.also {
        clusterMarker.setAnchor(it.x, it.y)
    }
    // The marker's current options are reused, so loadIcon rewrites them and the callback can
    // return the cluster marker directly.
    val options = clusterMarker.options
    loadIcon(fragment, marker, options) { clusterMarker }
    showInfoWindowIfAlways(fragment, marker, clusterMarker)
}

/**
 * Applies a network-loaded or fallback icon on the UI thread; if the fragment has no activity the
 * result is dropped.
 */
private class IconLoadCallback(
    private val fragment: AMapFragment,
    private val densityDpi: Int,
    private val options: MarkerOptions,
    private val marker: Marker,
    private val callback: () -> com.amap.api.maps.model.Marker?,
) : BitmapCallback {
    override fun onLoadSuccess(bitmap: Bitmap) {
        val activity = fragment.activity
        activity?.runOnUiThread {
            // Network images are also treated as drawn for 480 dpi: on a 240 dpi screen the scale
            // is 0.5, so 200x100 becomes 100x50, before any explicit marker size overrides it.
            val scale = densityDpi.toFloat() / DisplayMetrics.DENSITY_XXHIGH
            val newWidth = (bitmap.width * scale).toInt()
            val newHeight = (bitmap.height * scale).toInt()
            val scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            setScaledIcon(activity, options, scaled, marker)
            computeInfoWindowOffset(activity, options, marker)
            val amapMarker = callback()
            amapMarker?.setMarkerOptions(options)
        }
    }

    override fun onLoadFailure() {
        val activity = fragment.activity
        activity?.runOnUiThread {
            // On failure the bundled drawable goes through the same sizing, offset and push steps.
            val bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_marker)
            setScaledIcon(activity, options, bitmap, marker)
            computeInfoWindowOffset(activity, options, marker)
            val amapMarker = callback()
            amapMarker?.setMarkerOptions(options)
        }
    }
}
