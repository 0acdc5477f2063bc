/*
 * Locks an activity to portrait, whatever the device orientation.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.pm.ActivityInfo

object OrientationUtil {

    fun configOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
