/*
 * Builds the view shown as a marker's callout, which the Google marker code renders into the
 * marker icon. A marker with a custom callout gets a view from MapCustomCalloutHelper, built from
 * cover parameters looked up by the marker's id. When that fails it gets a 1×1 transparent frame
 * or null. Any other marker gets an inflated bubble layout styled from its callout, or one showing
 * only its title.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.map.MapCustomCalloutHelper
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.MapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.util.ColorUtils
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import com.syvonix.mop.plugins.maps.common.util.DensityUtils
import com.syvonix.mop.plugins.maps.widget.bubblelayout.BubbleLayout
import kotlin.math.max

internal fun createCalloutView(
    context: Context,
    host: Host?,
    mapFragment: MapFragment,
    marker: Marker,
    addEmptyView: Boolean = true,
    onUpdate: (() -> Unit)? = null,
): View? {
    val customCallout = marker.customCallout
    if (customCallout != null) {
        // If no cover parameters exist for this id, or the helper returns no view, control falls
        // through to the empty-view choice below.
        val calloutParams = MapUtils.findCalloutCoverParams(marker.id, mapFragment)
        if (calloutParams != null) {
            val customCalloutView = MapCustomCalloutHelper()
                .createCustomCallout(context, host, calloutParams, onUpdate)
            if (customCalloutView != null) {
                return customCalloutView
            }
        }
        // Callers passing false get null instead, and the Google marker code then leaves the
        // current icon unchanged.
        if (addEmptyView) {
            return FrameLayout(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                minimumWidth = 1
                minimumHeight = 1
            }
        }
        return null
    } else {
        var view: View = LayoutInflater.from(context).inflate(R.layout.fin_mop_plugins_map_info_window, null)
        val titleTv = view.findViewById<TextView>(R.id.titleTv)
        marker.callout?.let { callout ->
            val bubbleLayout: BubbleLayout = view.findViewById(R.id.bubbleLayout)
            titleTv.text = callout.content
            callout.color?.let { titleTv.setTextColor(ColorUtils.parseColor(it, 0xFF333333)) }
            callout.fontSize?.let { titleTv.textSize = it.toFloat() }
            // Only "left" and "right" are recognised; any other value, including null, centres the
            // text.
            titleTv.gravity = when (callout.textAlign) {
                "left" -> Gravity.LEFT
                "right" -> Gravity.RIGHT
                else -> Gravity.CENTER_HORIZONTAL
            }
            callout.bgColor?.let { bubbleLayout.setBubbleColor(ColorUtils.parseColor(it, 0xFFFFFFFF)) }

            // The border width is kept in pixels because it also sets the arrow height below.
            val borderWidth = DensityUtils.dpToPx(context, callout.borderWidth).toFloat()
            bubbleLayout.setStrokeWidth(borderWidth)
            callout.borderColor?.let { bubbleLayout.setStrokeColor(ColorUtils.parseColor(it, 0xFFFFFFFF)) }
            bubbleLayout.setCornerRadius(DensityUtils.dpToPx(context, callout.borderRadius))
            callout.padding?.let {
                val padding = DensityUtils.dpToPx(view, it.toFloat())
                titleTv.setPadding(padding, padding, padding, padding)
            }

            // The arrow is at least 6 dp tall and grows to twice the border width. For example, at
            // density 2 a 4 dp border is 8 px, so the height is max(16, 12) = 16 px, and the arrow
            // is placed at half its width.
            val minArrowWidth = DensityUtils.dpToPx(view, 6).toFloat()
            bubbleLayout.setArrowHeight(max(borderWidth * 2, minArrowWidth))
            bubbleLayout.setArrowPosition(bubbleLayout.arrowWidth / 2)
        } ?: run {
            titleTv.text = marker.title
        }
        return view
    }
}
