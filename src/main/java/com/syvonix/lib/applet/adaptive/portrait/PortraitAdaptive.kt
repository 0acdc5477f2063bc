/*
 * Forces portrait orientation on the activity unless it is full screen, in which case the
 * requested orientation stays as it was.
 */
package com.syvonix.lib.applet.adaptive.portrait

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * @FileName: 强制竖屏
 *
 */
class PortraitAdaptive(activity: FinAppHomeActivity) : MainAdaptive(activity) {

    override fun applyOrientation() {
        super.applyOrientation()
        if (!isFullScreen()) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
