/*
 * Keeps the page stack both as a list and as child views of the container, with the last entry as
 * the visible top. It registers itself on the host lifecycle so the top page follows resume and
 * pause. Every change hides the old top with a close type and then removes or adds pages. It then
 * shows the new top and tells listeners which page was hidden, how the top changed and which page
 * is shown.
 */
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

    /**
     * Looks a page up by its web view's viewId; the first match wins.
     */
    fun getPage(viewId: Int): Page? = pages.firstOrNull { it.pageCore.pageWebView.viewId == viewId }

    fun currentViewId() = getCurrentPage()?.pageCore?.pageWebView?.viewId

    /**
     * Pushes on top without closing anything; the old top is hidden with a null close type.
     */
    fun launch(path: String, openType: String) = push(path, openType, hideTop(null))

    /**
     * navigateTo pushes a page, redirectTo replaces the top one, switchTab (to a tab page only)
     * and reLaunch replace them all; navigateTo and redirectTo do not open tab pages.
     */
    fun route(url: String, openType: String): Boolean {
        // reLaunch skips the tab check and opens any path.
        if (openType == "reLaunch") return handleReLaunch(url)
        // Rejects a mismatch between open type and target: switchTab to a non-tab page, or any
        // other type to a tab page, returns false and changes nothing.
        if ((openType == "switchTab") != host.appConfig.isTabPage(url)) return false
        // navigateTo hides the old top with a null close type, since that page stays in the stack;
        // the other types record their own name.
        val hidden = hideTop(openType.takeIf { it != "navigateTo" })
        // redirectTo drops the old top and switchTab empties the stack before the push; navigateTo
        // keeps every page.
        when (openType) {
            "redirectTo" -> close(1)
            "switchTab" -> close(pages.size)
        }
        push(url, openType, hidden)
        return true
    }

    /**
     * Closes delta pages (at least one, never the last), and the page below reports its route again.
     */
    fun navigateBack(delta: Int): Boolean {
        if (pages.size < 2) return false
        val hidden = hideTop("navigateBack")
        // Clamped so that at least one page stays: with 4 pages, delta 10 closes 3 and delta 0
        // closes 1.
        close(delta.coerceIn(1, pages.size - 1))
        val page = getCurrentPage()!!
        // The revealed page is not reloaded; it is marked as reached by navigateBack and its
        // DOM-content-loaded step runs again.
        page.pageCore.openType = "navigateBack"
        page.pageCore.onDomContentLoaded()
        show(page, hidden)
        return true
    }

    private fun push(path: String, openType: String, hidden: Page?) {
        // Tab paths get the plain Page class, and every other path gets NormalPage.
        val page = if (host.appConfig.isTabPage(path)) Page(host.activity, host, webApisManager, path, openType)
        else NormalPage(host.activity, host, webApisManager, path, openType)
        pages.add(page)
        // Added after the existing children, so the newest page draws on top.
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Content starts loading before the page is shown and before listeners hear of it.
        page.pageCore.loadContent(openType)
        show(page, hidden)
    }

    private fun show(page: Page, hidden: Page?) {
        page.pageCore.onPageShow()
        listeners.forEach { listener ->
            hidden?.let {
                listener.onPageHidden(it)
                listener.onPageChanged(it, page)
            }
            listener.onPageShown(page)
        }
    }

    /**
     * Returns the page that was on top, or null on an empty stack; that page stays in the list
     * until close removes it.
     */
    private fun hideTop(closeType: String?) = getCurrentPage()?.also {
        it.pageCore.closeType = closeType
        it.pageCore.onPageHide()
    }

    /**
     * Pops from the end and removes each view from the container; count must not exceed the stack
     * size, or removeAt throws.
     */
    private fun close(count: Int) = repeat(count) { container.removeView(pages.removeAt(pages.size - 1)) }

    /**
     * Only the top page gets resume and pause.
     */
    override fun onResume() {
        getCurrentPage()?.pageCore?.onPageCoreResume()
    }

    override fun onPause() {
        getCurrentPage()?.pageCore?.onPageCorePause()
    }

    /**
     * Clears the stack and opens path, which defaults to the app config's root path; unlike route,
     * it never rejects and always returns true.
     */
    fun handleReLaunch(path: String = host.appConfig.rootPath): Boolean {
        val hidden = hideTop("reLaunch")
        close(pages.size)
        push(path, "reLaunch", hidden)
        return true
    }

    /**
     * Drops all views and pages without hiding them or notifying listeners.
     */
    fun destroy() {
        container.removeAllViews()
        pages.clear()
    }
}
