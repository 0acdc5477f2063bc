/*
 * Requests an orientation that follows the device rotation and the user's rotation setting, but
 * only when the activity is not full screen.
 */
package com.syvonix.lib.applet.adaptive.auto

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Auto 根据手机朝向自适应
 */
class LandscapeAdaptive(activity: FinAppHomeActivity) : MainAdaptive(activity) {

    override fun applyOrientation() {
        super.applyOrientation()
        if (!isFullScreen()) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }
}
