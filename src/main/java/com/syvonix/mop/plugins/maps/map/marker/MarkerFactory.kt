/*
 * Builds Baidu map markers from the plugin's Marker model and attaches callouts to them as info
 * windows. addMarker fills MarkerOptions with a placeholder icon and then takes one of three
 * paths. It can render a callout view as the icon, load a network icon through IconLoadCallback,
 * or decode a local or bundled bitmap through applyIcon. After the overlay is added, it stores the
 * model on the marker and may open the callout with showCallout. The refresher lambdas close over
 * a currentIcon or infoWindow variable, so they redraw only while the marker still shows the
 * bitmap they produced.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.util.DisplayMetrics
import android.webkit.URLUtil
import android.widget.FrameLayout
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.BitmapUtils
import com.syvonix.mop.plugins.maps.common.util.dpToPx
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import com.syvonix.mop.plugins.maps.map.util.mapId
import java.io.File

object MarkerFactory {

    /**
     * Keeps a position already set on caller-supplied options and otherwise uses the model's
     * latitude and longitude. The fragment must be attached, because context is read with a
     * non-null assertion.
     */
    fun addMarker(fragment: BaiduMapFragment, marker: Marker, overlayOptions: MarkerOptions? = null): com.baidu.mapapi.map.Marker {
        val context = fragment.context!!
        // Captured by the network callback's markerRef lambda and by the refresher. It stays null
        // until addOverlay returns, so any icon work finishing before then only changes options.
        var baiduMarker : com.baidu.mapapi.map.Marker? = null
        val options = overlayOptions ?: MarkerOptions()
        if (options.position == null){
            options.position(LatLng(marker.latitude, marker.longitude))
        }
        options
            .alpha(marker.alpha ?: 1f)
            .rotate(MapUtils.invertAngle(marker.rotate))
            .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createPlaceholderBitmap()))
            .zIndex(marker.zIndex?.toInt() ?: 0)

        marker.anchor?.let {
            options.anchor(it.x, it.y)
        }

        val showsCalloutAsIcon = MapUtils.shouldShowCallout(marker)

        if (!showsCalloutAsIcon) {
            val dpi = context.resources.displayMetrics.densityDpi
            val iconPath = marker.iconPath
            // Network icons load asynchronously. When the result arrives after addOverlay,
            // markerRef() yields the added marker and applyIcon updates it in place.
            if (URLUtil.isNetworkUrl(iconPath)) {
                ImageLoader.get(context)
                    .load(iconPath, IconLoadCallback(fragment, dpi, options, marker) { baiduMarker })

            } else {
                // A null or empty iconPath skips the lookup, leaving localPath null so the bundled
                // drawable is decoded.
                var localPath = iconPath?.takeIf { it.isNotEmpty() }?.let {
                    fragment.getAppHost()?.appConfig?.getLocalFileAbsolutePath(context, it)
                }

                var bitmap = if (localPath?.isNotEmpty() == true && File(localPath).exists()) {
                    val opt = BitmapFactory.Options()
                    // The file is treated as drawn for 480 dpi and scaled to the screen. On a 320
                    // dpi screen, for example, a 96 px wide image decodes at 64 px.
                    opt.inDensity = DisplayMetrics.DENSITY_XXHIGH
                    opt.inTargetDensity = dpi
                    BitmapFactory.decodeFile(localPath, opt)
                } else {
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.fin_mop_plugins_map_marker
                    )
                }

                // decodeFile returns null for an unreadable image, so the bundled drawable is used
                // instead.
                if (bitmap == null) {
                    bitmap =
                        BitmapFactory.decodeResource(
                            context.resources,
                            R.drawable.fin_mop_plugins_map_marker
                        )
                }

                // baiduMarker is always null at this point, so only the options receive the icon.
                applyIcon(context, options, bitmap, marker, baiduMarker)
            }

        } else {
            // We're going to have currentIcon field,
            // so that we'll be able to check for update (during refresh)
            var currentIcon: BitmapDescriptor? = null
            // Passed to the callout view for later updates. It redraws only if the marker exists
            // and still shows the icon this closure last set, so an icon replaced elsewhere is
            // left alone.
            val refresher: () -> Unit = {
                val shownMarker = baiduMarker
                if (shownMarker != null && shownMarker.icon == currentIcon) {
                    val view = createCalloutView(context, fragment.getAppHost(), fragment, marker, false, null)
                    val bitmap = BitmapUtils.createBitmapFromView(view!!)
                    val icon = BitmapDescriptorFactory.fromBitmap(bitmap)
                    currentIcon = icon
                    shownMarker.setIcon(icon)
                }
            }
            // When createCalloutView returns null, the placeholder icon remains.
            val view = createCalloutView(context, fragment.getAppHost(), fragment, marker, false, refresher)
            if (view != null) {
                val bitmap = BitmapUtils.createBitmapFromView(view)
                val icon = BitmapDescriptorFactory.fromBitmap(bitmap)
                currentIcon = icon
                options.icon(icon)
            }
        }

        // addOverlay returns a generic Overlay, so the marker needs an explicit cast
        fragment.baiduMap.addOverlay(options).let {
            val addedMarker = it as com.baidu.mapapi.map.Marker
            baiduMarker = addedMarker
            val bundle = Bundle()
            // The model travels with the overlay in extraInfo under the key "marker".
            bundle.putParcelable("marker", marker)
            addedMarker.extraInfo = bundle

            if (!showsCalloutAsIcon) {
                // A custom callout's display setting overrides the plain callout's
                var showCallout = false
                // Only the value "ALWAYS" opens the callout at creation. customCallout is read
                // second, so its display value replaces the plain callout's.
                marker.callout?.display?.let { display -> showCallout = display == "ALWAYS" }
                marker.customCallout?.display?.let { display -> showCallout = display == "ALWAYS" }

                if (showCallout) {
                    showCallout(fragment = fragment, mapId = fragment.mapParams.mapId, marker = marker, addedMarker = addedMarker)
                }
            }
        }
        // Safe to assert here, since the let block above always assigns it.
        return baiduMarker!!
    }

    /**
     * Re-renders the callout view as the icon of an existing marker. Its own refresher keeps
     * redrawing on view updates only while that icon is still shown.
     */
    fun refreshIcon(fragment: BaiduMapFragment, model: Marker, marker: com.baidu.mapapi.map.Marker) {
        val context = fragment.context!!
        // Same icon refresh logic as in addMarker.
        var currentIcon: BitmapDescriptor? = null
        val refresher: () -> Unit = {
            if (marker.icon == currentIcon) {
                val view = createCalloutView(context, fragment.getAppHost(), fragment, model, false, null)
                val bitmap = BitmapUtils.createBitmapFromView(view!!)
                val icon = BitmapDescriptorFactory.fromBitmap(bitmap)
                currentIcon = icon
                marker.setIcon(icon)
            }
        }
        val view = createCalloutView(context, fragment.getAppHost(), fragment, model, false, refresher)
        if (view != null) {
            val bitmap = BitmapUtils.createBitmapFromView(view)
            val icon = BitmapDescriptorFactory.fromBitmap(bitmap)
            currentIcon = icon
            marker.setIcon(icon)
        }
    }

    fun showCallout(fragment: BaiduMapFragment, mapId: String, marker: Marker, addedMarker: com.baidu.mapapi.map.Marker) {
        // With no title and no callout of either kind, there is nothing to show.
        if (marker.title == null && marker.customCallout == null && marker.callout == null){
            return
        }

        val context = fragment.context!!

        // Convert dp from the developer to the real amount of pixels.
        val calloutAnchor = marker.callout?.let { context.dpToPx(it.anchorY).toInt() } ?: 0
        val customCalloutAnchor = marker.customCallout?.let { context.dpToPx(it.anchorY).toInt() }

        val icon = addedMarker.icon
        val iconHeight = icon.bitmap.height  // px
        // Pixels from the anchor point to the bottom of the icon. A 100 px icon with anchorY 0.5
        // gives 50.
        val offset = (iconHeight * (1.0f - addedMarker.anchorY)).toInt()

        var infoWindow: InfoWindow? = null
        // Acts only while the marker still shows this very info window, so a replaced window is
        // never updated.
        val infoWindowRefresher: () -> Unit = {
            if (addedMarker.infoWindow != null && addedMarker.infoWindow == infoWindow) {
                val infoWindowIcon = BitmapDescriptorFactory.fromView(
                    createCalloutView(context, fragment.getAppHost(), fragment, marker, false, null)
                )
                if (infoWindowIcon != null) {
                    addedMarker.infoWindow?.setBitmapDescriptor(infoWindowIcon)
                }
            }
        }

        var infoWindowIcon = BitmapDescriptorFactory.fromView(
            createCalloutView(context, fragment.getAppHost(), fragment, marker, false, infoWindowRefresher)
        )

        // A custom callout whose view yields no descriptor still gets a 1x1 empty view. This keeps
        // the info window, and its tap listener, in place.
        if (marker.customCallout != null && infoWindowIcon == null){
            infoWindowIcon = BitmapDescriptorFactory.fromView(
                FrameLayout(context).apply {
                    minimumWidth = 1
                    minimumHeight = 1
                }
            )
        }

        if (infoWindowIcon != null){
            infoWindow = InfoWindow(
                infoWindowIcon,
                LatLng(marker.latitude, marker.longitude),
                -iconHeight + (customCalloutAnchor ?: calloutAnchor) + offset,
                InfoWindow.OnInfoWindowClickListener {
                    // Reports the tap with the map's id and the added marker's mapId.
                    MapEventReporter.reportCalloutTap(fragment.getAppHost(), mapId, addedMarker.mapId)
                })

            addedMarker.showInfoWindow(infoWindow)
        }
    }

    /**
     * Sets the icon on the options and, when the Baidu marker already exists, on the live marker
     * too. A non-positive or missing width or height keeps the bitmap's own size.
     */
    private fun applyIcon(context: Context, options: MarkerOptions, bitmap: Bitmap, marker: Marker, baiduMarker: com.baidu.mapapi.map.Marker?) {
        var icon = BitmapDescriptorFactory.fromBitmap(bitmap)
        // Scale the icon to the marker's width and height (dp) when both are set
        if ((marker.width != null) && marker.width!! > 0 && (marker.height != null) && marker.height!! > 0){
            val iconWidth = context.dpToPx(marker.width!!).toInt()
            val iconHeight = context.dpToPx(marker.height!!).toInt()

            // Skips the rescale when the converted size already matches the bitmap.
            if (iconWidth != bitmap.width || iconHeight != bitmap.height){
                val newBitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, true)
                icon = BitmapDescriptorFactory.fromBitmap(newBitmap)
            }
        }

        options.icon(icon)
        baiduMarker?.apply {
            this.setIcon(options.icon)
        }
    }

    /**
     * Receives the image loader's result and hands all icon work to the UI thread. If the fragment
     * has no activity, the result is dropped and the placeholder stays.
     */
    private class IconLoadCallback(
        private val fragment: BaiduMapFragment,
        private val densityDpi: Int,
        private val options: MarkerOptions,
        private val marker: Marker,
        private val markerRef: () -> com.baidu.mapapi.map.Marker?
    ) : BitmapCallback {

        private inner class ScaledIconTask(
            private val bitmap: Bitmap,
            private val activity: FragmentActivity
        ) : Runnable {
            override fun run() {
                // Scales from 480 dpi to the device. At 240 dpi the scale is 0.5, so a 200x100
                // image becomes 100x50 before applyIcon may resize it to the model's width and
                // height.
                val scale: Float = densityDpi.toFloat() / DisplayMetrics.DENSITY_XXHIGH
                val width = (bitmap.width * scale).toInt()
                val height = (bitmap.height * scale).toInt()
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                applyIcon(activity, options, scaledBitmap, marker, markerRef())
            }
        }

        private inner class FallbackIconTask(private val activity: FragmentActivity) : Runnable {
            override fun run() {
                // The bundled default marker drawable replaces a failed network load.
                val bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_marker)
                applyIcon(activity, options, bitmap, marker, markerRef())
            }
        }

        override fun onLoadSuccess(bitmap: Bitmap) {
            // Null when the fragment is detached, in which case nothing is applied.
            val activity = fragment.activity
            if (activity != null) {
                activity.runOnUiThread(ScaledIconTask(bitmap, activity))
            }
        }

        override fun onLoadFailure() {
            val activity = fragment.activity
            if (activity != null) {
                activity.runOnUiThread(FallbackIconTask(activity))
            }
        }
    }

}
