package com.syvonix.lib.applet.page.components.embedded

import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.webview.TbsWebViewChecker

class EmbeddedManager(private val pageCore: PageCore) {

    // Same-layer (embedded) rendering needs the X5 web view.
    fun isEmbedRenderingEnabled(): Boolean = TbsWebViewChecker.isTbsEnabled(
        pageCore.activity,
        pageCore.host.finAppConfig.isDisableTbs,
        pageCore.host.finAppInfo.isDisableTbs
    )
}
