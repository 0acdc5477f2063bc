/*
 * Builds Google Maps markers from the plugin's Marker model and keeps their icons and info-window
 * anchors in step with it. addMarker fills a MarkerOptions with position, alpha, rotation,
 * z-index, anchor and a placeholder icon. It then takes the icon from one of three sources: a
 * callout view rendered to a bitmap, a network image loaded asynchronously, or a local file or the
 * bundled drawable. Every bitmap path goes through scaleIcon and then computeInfoWindowAnchor, and
 * both write to the options and to the added map marker when one is passed.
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
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import com.syvonix.mop.plugins.maps.util.BitmapUtils
import com.syvonix.mop.plugins.maps.common.util.DensityUtils
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.io.File

internal fun addMarker(
    fragment: GoogleMapFragment,
    marker: Marker,
    options: MarkerOptions? = null,
): com.google.android.gms.maps.model.Marker {
    val context = fragment.context!!
    // Declared before the callbacks so the lambdas capture the variable itself: a callback that
    // runs after the marker is added at the end sees the real map marker, while one that runs
    // earlier sees null and changes only the options.
    var added: com.google.android.gms.maps.model.Marker? = null
    val markerOptions = options ?: MarkerOptions()
    // A position already set by the caller, as addGoogleMarker allows, is kept; only a missing one
    // is filled from the model.
    if (markerOptions.position == null) {
        markerOptions.position(LatLng(marker.latitude, marker.longitude))
    }
    // The placeholder stands in until an icon source is chosen; a missing alpha means fully opaque
    // and a missing zIndex means 0.
    markerOptions.alpha(marker.alpha ?: 1F)
        .rotation(marker.rotate)
        .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createPlaceholderBitmap()))
        .zIndex(marker.zIndex ?: 0F)
    marker.anchor?.let { markerOptions.anchor(it.x, it.y) }
    if (!MapUtils.shouldShowCallout(marker)) {
        val densityDpi = context.resources.displayMetrics.densityDpi
        val iconPath = marker.iconPath
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.get(context).load(iconPath, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    val activity = fragment.activity!!
                    activity.runOnUiThread {
                        // Remote icons are treated as 480 dpi images
                        val density = densityDpi.toFloat() / DisplayMetrics.DENSITY_XXHIGH
                        val width = (bitmap.width * density).toInt()
                        val height = (bitmap.height * density).toInt()
                        val scaledBitmap =
                            Bitmap.createScaledBitmap(bitmap, width, height, true)
                        val scaledMarkerBitmap = scaleIcon(
                            activity, markerOptions,
                            scaledBitmap, marker, added
                        )
                        computeInfoWindowAnchor(
                            activity, markerOptions, scaledMarkerBitmap.width, scaledMarkerBitmap.height,
                            marker, added
                        )
                    }
                }

                // On a failed load the bundled drawable goes through the same scaling and anchor
                // steps, again updating the added marker if there is one.
                override fun onLoadFailure() {
                    val activity = fragment.activity!!
                    activity.runOnUiThread {
                        val defaultBitmap =
                            BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_marker)
                        val scaledDefaultMarkerBitmap = scaleIcon(
                            activity, markerOptions,
                            defaultBitmap, marker, added
                        )
                        computeInfoWindowAnchor(
                            activity, markerOptions, scaledDefaultMarkerBitmap.width,
                            scaledDefaultMarkerBitmap.height, marker, added
                        )
                    }
                }
            })
        } else {
            // A null or empty path skips resolution; otherwise the host's app config maps it to an
            // absolute file path, and a missing host or config also leads to the default drawable.
            val localIconPath = iconPath.takeUnless { it.isNullOrEmpty() }
                ?.let { fragment.getAppHost()?.appConfig?.getLocalFileAbsolutePath(context, it) }
            val bitmap = if (localIconPath.isNullOrEmpty() || !File(localIconPath).exists()) {
                BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            } else {
                // Local icons are treated as 480 dpi images
                val opt = BitmapFactory.Options().apply {
                    // BitmapFactory scales from 480 dpi to the device density while decoding,
                    // which gives the same factor as the remote branch.
                    inDensity = DisplayMetrics.DENSITY_XXHIGH
                    inTargetDensity = densityDpi
                }
                BitmapFactory.decodeFile(localIconPath, opt)
            }
            // decodeFile gives null for a file it cannot decode, so the bundled drawable is the
            // last fallback.
            val scaledBitmap = bitmap
                ?: BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)

            val scaledMarkerBitmap = scaleIcon(
                context, markerOptions,
                scaledBitmap, marker, null
            )
            computeInfoWindowAnchor(
                context, markerOptions, scaledMarkerBitmap.width, scaledMarkerBitmap.height,
                marker, null
            )
        }
    } else {
        // With addEmptyView false, a custom callout that cannot be built yields null and the
        // placeholder icon stays; the update callback re-renders the callout into the marker once
        // it is on the map.
        val view = createCalloutView(context, fragment.getAppHost(), fragment, marker, false) {
            added?.let {
                val view = createCalloutView(context, fragment.getAppHost(), fragment, marker)!!
                it.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(view)))
            }
        }
        view?.let {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(view)))
        }
    }
    // The model is stored as the tag so it can be read back from the map marker.
    added = fragment.googleMap.addMarker(markerOptions)
    added!!.tag = marker
    return added!!
}

/**
 * Re-renders an existing marker's callout; if no view can be built now, the icon stays as it is
 * until onUpdate rebuilds it, this time with the empty-view fallback.
 */
internal fun updateMarkerIcon(
    fragment: GoogleMapFragment,
    model: Marker,
    marker: com.google.android.gms.maps.model.Marker
) {
    val context = fragment.context!!
    createCalloutView(context, fragment.getAppHost(), fragment, model, false) {
        val view = createCalloutView(context, fragment.getAppHost(), fragment, model)!!
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(view)))
    }?.let {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createBitmapFromView(it)))
    }
}

/**
 * x starts at the icon's horizontal centre (0.5) and y at its top (0), and each is shifted by the
 * anchor offset in pixels divided by the icon size. Custom callout offsets override plain callout
 * ones because they are read second. Example: a 100 px wide icon with a 20 px anchorX gives x =
 * 0.5 + 0.2 = 0.7. A zero size leaves that axis unshifted and avoids dividing by zero.
 */
private fun computeInfoWindowAnchor(
    context: Context,
    markerOptions: MarkerOptions,
    width: Int,
    height: Int,
    marker: Marker,
    mapMarker: com.google.android.gms.maps.model.Marker?,
) {
    var offsetX = 0F
    var offsetY = 0F

    marker.callout?.let {
        offsetX = DensityUtils.dpToPx(context, it.anchorX).toFloat()
        offsetY = DensityUtils.dpToPx(context, it.anchorY).toFloat()
    }

    marker.customCallout?.let {
        offsetX = DensityUtils.dpToPx(context, it.anchorX).toFloat()
        offsetY = DensityUtils.dpToPx(context, it.anchorY).toFloat()
    }

    val x = 0.5F + if (width == 0) 0F else offsetX / width
    val y = 0F + if (height == 0) 0F else offsetY / height
    markerOptions.infoWindowAnchor(x, y)
    mapMarker?.setInfoWindowAnchor(x, y)
}

/**
 * The bitmap is resized only when the model's width and height, converted from dp, are both
 * positive and differ from its size. The returned bitmap's size then drives the info-window
 * anchor.
 */
private fun scaleIcon(
    context: Context,
    markerOptions: MarkerOptions,
    bitmap: Bitmap,
    marker: Marker,
    mapMarker: com.google.android.gms.maps.model.Marker?,
): Bitmap {
    var finalBitmap = bitmap
    var iconDescriptor: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

    if ((marker.width ?: 0F) > 0 && (marker.height ?: 0F) > 0) {
        val width = DensityUtils.dpToPx(context, marker.width!!)
        val height = DensityUtils.dpToPx(context, marker.height!!)
        if (width != finalBitmap.width || height != finalBitmap.height) {
            finalBitmap = Bitmap.createScaledBitmap(finalBitmap, width, height, true)
            iconDescriptor = BitmapDescriptorFactory.fromBitmap(finalBitmap)
        }
    }
    markerOptions.icon(iconDescriptor)
    mapMarker?.setIcon(markerOptions.icon)
    return finalBitmap
}

internal fun drawMarker(fragment: GoogleMapFragment, marker: Marker) = addMarker(fragment, marker)

internal fun drawMarker(fragment: GoogleMapFragment, model: Marker, marker: com.google.android.gms.maps.model.Marker) = updateMarkerIcon(fragment, model, marker)

internal fun GoogleMapFragment.addGoogleMarker(marker: Marker, options: MarkerOptions) = addMarker(this, marker, options)
