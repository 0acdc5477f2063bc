/*
 * Builds the FrameLayout that holds the applet's pages, padded at the top to leave room for the
 * navigation bar, and the PageManager that fills it. Constructing a MainPart registers that
 * PageManager with the AppHost.
 */
package com.syvonix.lib.applet.main.part

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.NavigationBar
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.host.AppHost

/**
 * The applet's page area below the navigation bar.
 */
class MainPart(private val appHost: AppHost, apisManager: ApisManager) {

    private val view = FrameLayout(appHost.activity).apply {
        // HEIGHT_DP in pixels, truncated: at density 2.0 the padding is twice HEIGHT_DP.
        setPadding(0, (NavigationBar.HEIGHT_DP * resources.displayMetrics.density).toInt(), 0, 0)
    }

    private val pageManager = PageManager(appHost, view, WebApisManager(apisManager)).also { appHost.setPageManager(it) }

    fun getView(): View = view

    fun load() {
        // A pageURL in the start params wins over the config's root path.
        pageManager.launch(appHost.finAppInfo.startParams?.pageURL ?: appHost.appConfig.rootPath, "appLaunch")
    }

    fun refresh() {
        pageManager.getCurrentPage()?.pageCore?.reloadPage()
    }

    fun capturePicture(reloadSubPage: Boolean): Bitmap? {
        // Before layout the size is zero and there is nothing to draw, so null is returned.
        if (view.width == 0 || view.height == 0) return null
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    fun destroy() {
        pageManager.destroy()
    }
}
