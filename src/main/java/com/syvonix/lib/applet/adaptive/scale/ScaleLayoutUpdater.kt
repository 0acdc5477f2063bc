/*
 * Sizes and centers the app host's view inside the adaptive's container. The applet orientation
 * setting and the device orientation choose a reference width and height and the frame side to
 * match. The reference is scaled to that side and the result is clamped. Size and margins are
 * written into the host view's layout params, and a layout pass is requested.
 */
package com.syvonix.lib.applet.adaptive.scale

import android.content.res.Configuration
import android.view.ViewGroup
import kotlin.math.min

internal class ScaleLayoutUpdater(private val adaptive: ScaleAdaptive) {

    fun updateLayout(newWidth: Int, newHeight: Int) {
        val frameW = adaptive.getContainer().width
        val frameH = adaptive.getContainer().height

        val orientation = adaptive.getOrientation()

        val isLandscape = adaptive.getDeviceOrientation() == Configuration.ORIENTATION_LANDSCAPE

        val screenSize = adaptive.getScreenSize()

        val scaleW: Int
        val scaleH: Int
        // The scale factor is scaleFrameSide / scaleSide
        val scaleFrameSide: Int
        val scaleSide: Int

        // Landscape matches frame width to reference width; auto matches width on a landscape
        // device and height otherwise; any other value matches height, swapping the frame sides
        // when the device is landscape.
        when (orientation) {
            // 强制横屏
            "landscape" -> {
                if (isLandscape) {
                    scaleW = frameW
                    scaleH = frameH
                } else {
                    scaleW = screenSize.height
                    scaleH = screenSize.width
                }
                scaleFrameSide = frameW
                scaleSide = scaleW
            }
            // 根据设备方向横竖屏
            "auto" -> if (isLandscape) {
                scaleW = frameW
                scaleH = frameH
                scaleFrameSide = frameW
                scaleSide = scaleW
            } else {
                scaleW = screenSize.width
                scaleH = screenSize.height
                scaleFrameSide = frameH
                scaleSide = scaleH
            }
            // 不设置值 或者 设置为 portrait
            else -> {
                if (isLandscape) {
                    scaleW = frameH
                    scaleH = frameW
                } else {
                    scaleW = screenSize.width
                    scaleH = screenSize.height
                }
                scaleFrameSide = frameH
                scaleSide = scaleH
            }
        }

        // Example with the portrait setting on a portrait device, a 1080x2400 screen, a 1080x1200
        // frame and newHeight 1200: scale 0.5, width 540, height 1200, left margin 270, top margin
        // 0.
        val scale = (scaleFrameSide.toFloat() / scaleSide.toFloat())

        val width = min((scaleW * scale).toInt(), frameW)

        val height = min((scale * scaleH).toInt(), newHeight)

        val host = adaptive.appHost.getHostView()
        host.layoutParams.let { lp ->
            val marginLayoutParams = lp as ViewGroup.MarginLayoutParams
            marginLayoutParams.width = width
            marginLayoutParams.height = height

            marginLayoutParams.leftMargin = (frameW - width) / 2
            marginLayoutParams.topMargin = (newHeight - height) / 2
        }
        host.requestLayout()
    }
}
