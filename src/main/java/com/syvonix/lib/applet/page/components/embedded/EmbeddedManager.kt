package com.syvonix.lib.applet.page.components.embedded

import android.view.View
import com.syvonix.lib.applet.canvas.widget.CanvasWidget
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.webview.TbsWebViewChecker
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import com.tencent.smtt.sdk.WebView

class EmbeddedManager(private val pageCore: PageCore) {

    // X5 asks it for a client for each same-layer tag; only canvas tags get one.
    val widgetClientFactory = IEmbeddedWidgetClientFactory { tagName, attributes, widget ->
        if ("canvas".equals(tagName, true)) CanvasWidget(pageCore, attributes, widget) else null
    }

    init {
        if (isEmbedRenderingEnabled()) {
            (pageCore.pageWebView as View as? WebView)?.x5WebViewExtension?.registerEmbeddedWidget(arrayOf("canvas"), widgetClientFactory)
        }
    }

    // Same-layer (embedded) rendering needs the X5 web view.
    fun isEmbedRenderingEnabled(): Boolean = TbsWebViewChecker.isTbsEnabled(
        pageCore.activity,
        pageCore.host.finAppConfig.isDisableTbs,
        pageCore.host.finAppInfo.isDisableTbs
    )
}
