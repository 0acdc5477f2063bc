/*
 * Builds a navigation bar over a JavaScript-enabled WebView and applies the screen orientation
 * extra, which defaults to portrait. It then sets the title and loads the URL. Back steps through
 * web history before closing, and the web view is destroyed with the activity.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * Plain web page screen: the "url" extra in a web view under a title bar showing "title" (or the
 * page's own title).
 */
class WebViewActivity : BaseActivity() {

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = intent.getIntExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        val navigationBar = NavigationBar(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // Runs after every finished page, so the bar follows the page title only when
                    // no title extra was given.
                    if (intent.getStringExtra("title").isNullOrEmpty()) navigationBar.setTitle(view.title.orEmpty())
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(navigationBar)
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        initStatusBar()
        navigationBar.setTitle(intent.getStringExtra("title").orEmpty())
        // Loading starts last, after the client is set, so the first finished page reaches the
        // title logic.
        webView.loadUrl(intent.getStringExtra("url").orEmpty())
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
