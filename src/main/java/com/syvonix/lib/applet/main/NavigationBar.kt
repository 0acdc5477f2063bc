/*
 * Builds a frame holding a centred title text view, showing the applet's title in the bar's
 * colours and sized to HEIGHT_DP scaled by screen density.
 */
package com.syvonix.lib.applet.main

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost

/**
 * The title bar above the applet's pages.
 */
class NavigationBar(appHost: AppHost) {

    private val titleView = TextView(appHost.activity).apply {
        text = appHost.finAppInfo.appTitle
        gravity = Gravity.CENTER
        textSize = 17f
        setTextColor(context.getColor(R.color.fin_applet_navigation_bar_text))
        setBackgroundColor(context.getColor(R.color.fin_applet_navigation_bar))
    }

    private val view = FrameLayout(appHost.activity).apply {
        // For example, 48 at density 2.0 gives 96 pixels; toInt truncates, so at density 1.33 it
        // gives 63 rather than 63.84.
        addView(titleView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            (HEIGHT_DP * resources.displayMetrics.density).toInt(), Gravity.TOP))
    }

    fun getView(): View = view

    companion object {
        const val HEIGHT_DP = 48
    }
}
