/*
 * Reacts to size changes of the activity's content view. After the base attach, a layout-change
 * listener passes each new width and height, in pixels, to a ScaleLayoutForwarder wrapping a
 * ScaleLayoutUpdater built over this adapter. The getters give the content view, the applet's
 * declared orientation, the device's current orientation and the screen size.
 */
package com.syvonix.lib.applet.adaptive.scale

import android.util.Size
import android.view.View
import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * On large screens, keeps the applet in phone proportions, centred in the window.
 */
class ScaleAdaptive(activity: FinAppHomeActivity) : MainAdaptive(activity) {

    private val forwarder = ScaleLayoutForwarder(ScaleLayoutUpdater(this))

    override fun attachLayout() {
        super.attachLayout()
        // The listener compares the new and old width and height, each taken as right minus left
        // and bottom minus top, so a view that only moves keeps the same size and is not
        // forwarded.
        getContainer().addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                forwarder.updateLayout(right - left, bottom - top)
            }
        }
    }

    fun getContainer(): View = activity.findViewById(android.R.id.content)

    /**
     * The orientation the applet's info asks for, as opposed to the one the device is in now.
     */
    fun getOrientation() = appHost.finAppInfo.deviceOrientation

    fun getDeviceOrientation() = activity.resources.configuration.orientation

    /**
     * Raw pixel sizes from the display metrics; no density scaling is applied.
     */
    fun getScreenSize() = activity.resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }
}
