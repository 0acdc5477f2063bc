/*
 * Page web view client that passes its events to BaseWebViewClient through the given callback.
 */
package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.main.host.Host

class PageWebViewClient(host: Host, callback: Callback) : BaseWebViewClient(callback)
