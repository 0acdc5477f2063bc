/*
 * Measures the capsule button container and turns its bounds into dp rectangles for portrait and
 * landscape layouts. Both rect methods read the container's size and on-screen x, and take y from
 * the top of the enclosing CapsuleView. When the current orientation differs from the requested
 * layout, they mirror x, so one measurement can describe either layout. Portrait always adds the
 * status bar height to y, while landscape adds it only when the config does not hide the landscape
 * status bar. getMenuButtonRects puts both results under the horizontal and vertical keys.
 */
package com.syvonix.lib.applet.api.menu

import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getScreenHeight
import com.syvonix.lib.applet.modules.ext.getScreenWidth
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import org.json.JSONObject

class MenuHandler(private val host: Host) {

    private val activity = host.activity
    private val resources: Resources by lazy {
        activity.resources
    }
    /**
     * Walks up the parent chain until it reaches a CapsuleView. The view must sit inside one, or
     * the cast of a parent that is not a View throws.
     */
    private fun findCapsuleView(view: View): View {
        val parent = view.parent
        if (parent is CapsuleView) {
            return parent
        }
        return findCapsuleView(parent as View)
    }

    fun getMenuButtonRects(buttonContainer: View): JSONObject {
        val orientation = screenOrientation(activity)
        val result = JSONObject()
        // An exception from either rect is caught and printed, and the result keeps whatever keys
        // were put before it.
        try {
            result.put("horizontal", getLandscapeRect(buttonContainer, orientation))
            result.put("vertical", getPortraitRect(buttonContainer, orientation))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        FLog.d("MenuHandler", "getMenuButtonBoundingClientRect:$result")
        return result
    }

    fun getPortraitRect(buttonContainer: View, orientation: Int): JSONObject {
        val density = resources.displayMetrics.density
        val width = buttonContainer.width
        val height = buttonContainer.height
        // The conversion truncates: a 96 px width at density 2.75 gives 34 dp, not 35.
        val widthDp = (width / density).toInt()
        val heightDp = (height / density).toInt()
        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)
        val x = location[0]
        val capsuleView = findCapsuleView(buttonContainer)
        // y is the CapsuleView's top within its parent rather than a screen coordinate, and the
        // status bar height is added to it below.
        val y = capsuleView.top
        val portrait = JSONObject()
        val statusBarHeight = getStatusBarHeightInPixel(activity)
        // Mirror the x position into the other orientation
        val _x = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val screenWidth = getScreenWidth(host)
            val screenHeight = getScreenHeight(host)
            // Keeps the same distance from the right edge on the other axis. For example, with
            // width 2400, height 1080, x 2200 and a 180 px button, the right gap is 20, so _x is
            // 1080 - 20 - 180 = 880.
            screenHeight - (screenWidth - (x + width)) - width
        } else {
            x
        }.toFloat()

        val dpX = (_x / density).toInt()
        // The status bar is added in pixels before dividing, so a top of 0 with a 72 px bar at
        // density 3 gives 24 dp.
        val dpY = ((y + statusBarHeight) / density).toInt()
        // right and bottom come from truncated dp values, so they can be one less than converting
        // the pixel edges directly.
        val dpRight = dpX + widthDp
        val dpBottom = dpY + heightDp

        try {
            portrait
                    .put("width", widthDp)
                    .put("height", heightDp)
                    .put("left", dpX)
                    .put("top", dpY)
                    .put("right", dpRight)
                    .put("bottom", dpBottom)
            FLog.d("MenuHandler", "getMenuButtonBoundingClientRect(portrait):$portrait")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return portrait
    }

    fun getLandscapeRect(buttonContainer: View, orientation: Int): JSONObject {
        val density = resources.displayMetrics.density
        val width = buttonContainer.width
        val height = buttonContainer.height
        val widthDp = (width / density).toInt()
        val heightDp = (height / density).toInt()
        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)
        val x = location[0]
        val capsuleView = findCapsuleView(buttonContainer)
        val y = capsuleView.top
        val landscape = JSONObject()

        // Mirror the x position into the other orientation
        val _x = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            x
        } else {
            val screenWidth = getScreenWidth(host)
            val screenHeight = getScreenHeight(host)
            // Same mirror as in getPortraitRect, used here when the current orientation is
            // anything other than landscape.
            screenHeight - (screenWidth - (x + width)) - width
        }.toFloat()

        // Only when the host config hides the landscape status bar is y left without the status
        // bar offset.
        val _y = if (host.finAppConfig.uiConfig.isHideLandscapeStatusBar) {
            y
        } else {
            val statusBarHeight = getStatusBarHeightInPixel(activity)
            (y + statusBarHeight)
        }

        val dpX = (_x / density).toInt()
        val dpY = (_y / density).toInt()
        val dpRight = dpX + widthDp
        val dpBottom = dpY + heightDp

        try {
            landscape
                    .put("width", widthDp)
                    .put("height", heightDp)
                    .put("left", dpX)
                    .put("top", dpY)
                    .put("right", dpRight)
                    .put("bottom", dpBottom)
            FLog.d("MenuHandler", "getMenuButtonBoundingClientRect(landscape):$landscape")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return landscape
    }

    companion object {

    }
}
