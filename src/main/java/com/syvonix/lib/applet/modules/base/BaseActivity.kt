/*
 * Common base activity whose initStatusBar applies the current status bar style to the window.
 */
package com.syvonix.lib.applet.modules.base

import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.main.StatusBarStyle
import com.syvonix.lib.applet.modules.ext.updateStatusBar

open class BaseActivity : FragmentActivity() {

    fun initStatusBar() {
        // The -1 keeps the bar color as it is, so only the icon style changes.
        window.updateStatusBar(this, StatusBarStyle.current(), null, -1, false)
    }
}
