/*
 * Robolectric tests for page routing in an offline applet built from a zip of three pages.
 * RecordingWebView is installed as the WebView shadow and keeps every script each web view
 * evaluates. This lets sent() pull out all subscribeHandler events of one name that reached the
 * service, in order. Tests open an applet with applet() and change pages with service calls. They
 * publish DOMContentLoaded through domLoaded() so the route for each new page is sent, then
 * compare the pages shown and the recorded route events.
 */
package com.syvonix.lib.applet.page

import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.TestApplets.zip
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.AppHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File

/** Keeps every script a web view is given, so all the events sent to the service can be read. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Every evaluated script in order, unlike lastEvaluatedJavascript, which holds only the last.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating, so the base shadow still updates its own last-script fields.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageRoutesTest {

    @Before
    fun setUp() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
    }

    /**
     * Each applet is built from index, b and c pages plus the given app.json. configure runs after
     * appPath is set and may change any other launch field.
     */
    private fun applet(appJson: String = "{}", configure: FinAppInfo.() -> Unit = {}) = open(offlineApplet {
        appPath = zip(File(app.cacheDir, "routes.zip"), "index.html" to "<p/>", "b.html" to "<p/>", "c.html" to "<p/>", "app.json" to appJson).path
        configure()
    }).getAppHost()

    private fun page(host: AppHost) = host.currentPage()!!.pageCore

    private fun domLoaded(host: AppHost) {
        (web(page(host).pageWebView).getJavascriptInterface("PageJSBridge") as PageJSBridge).publish("custom_event_DOMContentLoaded", "{}", null)
        idle()
    }

    /**
     * Keeps the scripts for one event, cuts out the argument between the first and last ", ", and
     * reads it as a JSON string inside [ ] so its escapes are undone. The unescaped text is then
     * parsed as the event's data object.
     */
    private fun sent(host: AppHost, event: String) = (web(host.appService) as RecordingWebView).scripts
        .filter { it.startsWith("ServiceJSBridge.subscribeHandler(\"$event\"") }
        .map { JSONObject(JSONArray("[" + it.substringAfter(", ").substringBeforeLast(", ") + "]").getString(0)) }

    @Test
    fun routeCallsPushReplacePopAndClearPages() {
        val host = applet()
        val first = host.currentPage()!!
        domLoaded(host)
        assertEquals("navigateTo:ok", call(host, "navigateTo", """{"url":"b?x=1"}""").getString("errMsg"))
        domLoaded(host)
        assertEquals("redirectTo:ok", call(host, "redirectTo", """{"url":"c"}""").getString("errMsg"))
        domLoaded(host)
        assertEquals("navigateBack:ok", call(host, "navigateBack").getString("errMsg"))
        // Going back after navigateTo and redirectTo returns the very first page object;
        // redirectTo replaced b rather than stacking on it.
        assertSame(first, host.currentPage())
        // With only one page left there is nothing to go back to.
        assertEquals("navigateBack:fail", call(host, "navigateBack").getString("errMsg"))
        assertEquals("reLaunch:ok", call(host, "reLaunch", """{"url":"b?y=2"}""").getString("errMsg"))
        domLoaded(host)
        // reLaunch detached the first page from its parent.
        assertNull(first.parent)

        val routes = sent(host, "onAppRoute")
        assertEquals(listOf("appLaunch", "navigateTo", "redirectTo", "navigateBack", "reLaunch"), routes.map { it.getString("openType") })
        // Route paths carry the .html file of each page, and navigateBack reports the page
        // returned to.
        assertEquals(listOf("index.html", "b.html", "c.html", "index.html", "b.html"), routes.map { it.getString("path") })
        // The back route names the first page's web view.
        assertEquals(first.pageCore.pageWebView.viewId, routes[3].getInt("webviewId"))
        assertEquals("1", routes[1].getJSONObject("query").getString("x"))
        assertEquals("2", routes[4].getJSONObject("query").getString("y"))
    }

    @Test
    fun tabBarShowsOnTabPagesAndATapSwitchesTabs() {
        val host = applet("""{"tabBar":{"list":[{"pagePath":"index","text":"Home"},{"pagePath":"b","text":"Bee"}]}}""")
        val bar = host.tabBar
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(bar.getChildAt(0).isSelected)
        // b is a tab page, so navigateTo refuses it.
        assertEquals("navigateTo:fail", call(host, "navigateTo", """{"url":"b"}""").getString("errMsg"))
        call(host, "navigateTo", """{"url":"c"}""")
        // c is not in the tab list, so the bar is hidden on it.
        assertEquals(View.GONE, bar.visibility)

        bar.getChildAt(1).performClick()
        idle()
        assertEquals("b", page(host).path)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(bar.getChildAt(1).isSelected)
        // After the tab switch only one page remains in the page view's container.
        assertEquals(1, (host.pageView!!.getView() as android.view.ViewGroup).childCount)
        domLoaded(host)
        assertEquals("switchTab", sent(host, "onAppRoute").last().getString("openType"))
    }

    @Test
    fun aPageHidesWhenCoveredAndShowsWithItsNewSizeWhenBackOnTop() {
        val host = applet()
        val first = page(host)
        domLoaded(host)
        val events = mutableListOf<String>()
        first.addListener(object : PageCoreListener {
            override fun onShow(openType: String) { events += "show $openType" }
            override fun onHide(closeType: String) { events += "hide" }
        })
        call(host, "navigateTo", """{"url":"b"}""")
        // Resizes the covered page so that going back must report its new size.
        first.layout(0, 0, first.width / 2, first.height / 2)
        call(host, "navigateBack")
        // Covering the page hides it, and going back shows it with openType navigateBack.
        assertEquals(listOf("hide", "show navigateBack"), events)
        assertEquals(first.pageWebView.viewId, sent(host, "onResize").last().getInt("webviewId"))
    }

    @Test
    fun launchParamsAndReferrerReachTheFirstRoute() {
        val host = applet {
            startParams = FinAppInfo.StartParams().apply { launchParams = "fruit=apple&count=3"; referrerInfo = "{\"appId\":\"shop\"}" }
        }
        domLoaded(host)
        val route = sent(host, "onAppRoute").single()
        // The launch query string is split into the first route's query fields.
        assertEquals("apple", route.getJSONObject("query").getString("fruit"))
        assertEquals("3", route.getJSONObject("query").getString("count"))
        assertTrue(route.getString("referrerInfo").contains("shop"))
    }

    @Test
    fun aMissingPageShowsTheErrorViewUntilARetryFindsIt() {
        val host = applet()
        call(host, "navigateTo", """{"url":"missing"}""")
        val errorView = page(host).errorView
        val text = errorView.getChildAt(0) as TextView
        val notice = app.getString(R.string.fin_applet_page_not_found_notice)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(notice, text.text.toString())

        // Clears the notice so the text coming back proves a retry ran.
        text.text = ""
        errorView.performClick()
        // The retry still finds no page, so the notice is set again and the error view stays.
        waitFor { text.text.toString() == notice }
        assertEquals(View.VISIBLE, errorView.visibility)

        File(host.appConfig.getMiniAppSourcePath(app), "missing.html").writeText("<p>found</p>")
        // The page file now exists, so this retry loads it and hides the error view.
        errorView.performClick()
        waitFor { errorView.visibility == View.GONE }
        assertTrue(web(page(host).pageWebView).lastLoadDataWithBaseURL.data.contains("<p>found</p>"))
    }
}
