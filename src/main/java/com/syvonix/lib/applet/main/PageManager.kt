package com.syvonix.lib.applet.main

import android.view.ViewGroup
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.NormalPage
import com.syvonix.lib.applet.page.Page
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The applet's page stack inside its container.
 */
class PageManager(private val host: Host, private val container: ViewGroup, private val webApisManager: WebApisManager) :
    LifecycleObserver {

    init {
        host.lifecycleRegistry.addObserver(this)
    }


    interface PageListener {
        fun onPageShown(page: Page)
        fun onPageHidden(page: Page)
        fun onPageChanged(page: Page, topPage: Page)
    }

    private val pages = mutableListOf<Page>()

    private val listeners = CopyOnWriteArrayList<PageListener>()

    fun addListener(listener: PageListener) {
        listeners.addIfAbsent(listener)
    }

    fun getCurrentPage(): Page? = pages.lastOrNull()

    fun getPage(viewId: Int): Page? = pages.firstOrNull { it.pageCore.pageWebView.viewId == viewId }

    fun currentViewId() = getCurrentPage()?.pageCore?.pageWebView?.viewId

    fun launch(path: String, openType: String) {
        val hidden = getCurrentPage()
        val page = NormalPage(host.activity, host, webApisManager, path, openType)
        pages.add(page)
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        page.pageCore.loadContent(openType)
        listeners.forEach { listener ->
            hidden?.let {
                listener.onPageHidden(it)
                listener.onPageChanged(it, page)
            }
            listener.onPageShown(page)
        }
    }

    override fun onResume() {
        getCurrentPage()?.pageCore?.onPageCoreResume()
    }

    override fun onPause() {
        getCurrentPage()?.pageCore?.onPageCorePause()
    }

    fun handleReLaunch(): Boolean {
        pages.forEach { container.removeView(it) }
        pages.clear()
        launch(host.appConfig.rootPath, "reLaunch")
        return true
    }

    fun destroy() {
        container.removeAllViews()
        pages.clear()
    }
}
