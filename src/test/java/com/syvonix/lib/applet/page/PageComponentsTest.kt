/*
 * Robolectric tests for the page-side components of an opened offline applet. The tests cover
 * cover views, pickers, HTML and WebRTC views, orientation, the rendering cache, pull-down
 * refresh, the page container and page injection. Most calls go through the page's PageJSBridge
 * with callback id 7. The answer is then read back from the last script evaluated on the page web
 * view, while service-bound events are read from the app service web view. pageCore and page are
 * getters, so they follow whatever page host currently shows, including after a test replaces host
 * with another applet.
 */
package com.syvonix.lib.applet.page

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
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
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.VideoPlayerWindow
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.storeserver.AppletStoreServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageComponentsTest {
    private lateinit var host: AppHost

    /**
     * Re-read on every use, so it reflects the page current at that moment.
     */
    private val pageCore get() = host.currentPage()!!.pageCore
    private val page get() = web(pageCore.pageWebView)

    @Before
    fun openApplet() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        host = open(offlineApplet()).getAppHost()
    }

    private fun send(event: String, params: String) {
        (page.getJavascriptInterface("PageJSBridge") as PageJSBridge).invokeHandler(event, params, "7")
        // Runs queued main-thread work so the answer is evaluated before the caller reads it.
        idle()
    }

    private fun answer(event: String, params: String): JSONObject {
        send(event, params)
        return lastAnswer()
    }

    private fun lastAnswer(): JSONObject {
        val js = page.lastEvaluatedJavascript.orEmpty()
        // Fails with the script as the message if the last script is not the callback for id 7.
        assertTrue(js, js.contains("FinChatJSBridge.invokeCallbackHandler(7,"))
        // The script has the form FinChatJSBridge.invokeCallbackHandler(7,{json}). Taking the text
        // after the prefix and before the last ")" leaves the JSON; for example
        // "...Handler(7,{"errMsg":"a:ok"})" gives {"errMsg":"a:ok"}.
        return JSONObject(js.substringAfter("invokeCallbackHandler(7,").substringBeforeLast(")"))
    }

    private fun touch(view: View, vararg moves: Pair<Int, Float>) {
        val t = SystemClock.uptimeMillis()
        // Every event shares one down and event time and x = 5; only the action and y vary per
        // pair.
        moves.forEach { (action, y) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5f, y, 0)) }
        idle()
    }

    private fun picker(event: String, params: String): ShadowDialog {
        send(event, params)
        // Advances the main looper 500 ms so that any delayed showing of the dialog has run before
        // the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return shadowOf(ShadowDialog.getLatestDialog())
    }

    private fun confirm() {
        // Confirms the latest dialog through its btnConfirm button, then lets the answer be sent.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnConfirm).performClick()
        idle()
    }

    @Test
    fun textCoverIsShownUpdatedTappedAnimatedAndRemoved() {
        assertEquals("insertTextView:ok", answer("insertTextView", """{"viewId":"t","position":{"left":1,"top":2,"width":50,"height":20},"content":"Hi"}""").getString("errMsg"))
        // Covers are tagged with their viewId, so the tag finds the inserted view.
        val cover = pageCore.findViewWithTag<View>("t")
        assertEquals("updateTextView:ok", answer("updateTextView", """{"viewId":"t","content":"Bye"}""").getString("errMsg"))
        // The content sits in the cover's first child, a TextView, which the update rewrote.
        assertEquals("Bye", (cover as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text.toString() })
        // A down and up at the same point is a tap, reported to the page with the cover's viewId.
        touch(cover, MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_UP to 1f)
        assertTrue(page.lastEvaluatedJavascript.contains("custom_event_onCoverViewTapEvent") && page.lastEvaluatedJavascript.contains("\"viewId\":\"t\""))
        assertEquals("animateCoverView:ok", answer("animateCoverView", """{"viewId":"t","duration":10,"finalStyle":{"opacity":"0.5"}}""").getString("errMsg"))
        assertEquals("removeTextView:ok", answer("removeTextView", """{"viewId":"t"}""").getString("errMsg"))
        assertNull(pageCore.findViewWithTag<View>("t"))
        // The cover is already gone, so a second remove fails.
        assertEquals("removeTextView:fail", answer("removeTextView", """{"viewId":"t"}""").getString("errMsg"))
        // A parentId that names no existing cover makes the insert fail.
        assertEquals("insertTextView:fail", answer("insertTextView", """{"viewId":"c","parentId":"none"}""").getString("errMsg"))
    }

    @Test
    fun coverInTheLayoutIsRemovedWhileAPlayerWindowExists() {
        // Adds a zero-size player window to the activity so removal runs while one exists.
        host.activity.addContentView(VideoPlayerWindow(host.activity), android.view.ViewGroup.LayoutParams(0, 0))
        answer("insertTextView", """{"viewId":"t","position":{"width":50,"height":20}}""")
        assertEquals("removeTextView:ok", answer("removeTextView", """{"viewId":"t"}""").getString("errMsg"))
        assertNull(pageCore.findViewWithTag<View>("t"))
    }

    @Test
    fun elementClickIsReportedWithTheElement() {
        // Starts a local store server on a cache directory; use closes it when the block ends.
        AppletStoreServer(File(app.cacheDir, "store"), "secret").start().use { server ->
            host.finAppInfo.finStoreConfig.apiServer = server.url
            send("elementClick", """{"timestamp":5,"latestScene":"1001","elementId":"b","elementName":"buy","elementContent":"Buy","elementType":"button"}""")
            waitFor { server.events.isNotEmpty() }
            // Each field of the single reported event is read as a string; a missing field reads
            // as "null", so the joined text shows which field was lost.
            assertEquals("b/buy/Buy/button/1001", listOf("elementId", "elementName", "elementContent", "elementType", "latestScene")
                .joinToString("/") { server.events.single().get(it)?.asString.toString() })
        }
    }

    @Test
    fun scrollAndImageCoversReportToThePage() {
        answer("insertScrollView", """{"viewId":"s","fixed":true,"position":{"width":50,"height":20}}""")
        // A down at y 100 followed by a move to y 40 is a 60 px drag, which the fixed scroll cover
        // reports as a scroll event.
        touch(pageCore.findViewWithTag("s"), MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 40f)
        assertTrue(page.lastEvaluatedJavascript.contains("custom_event_onCoverViewScrollEvent"))
        val dir = File(host.appConfig.getMiniAppSourcePath(app)).apply { mkdirs() }
        File(dir, "a.png").outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // iconPath is resolved against the applet's source directory, where the 4×3 PNG was just
        // written.
        send("insertImageView", """{"viewId":"i","parentId":"s","iconPath":"a.png"}""")
        // The load event carries the decoded image size, 4 wide and 3 high.
        assertTrue(page.lastEvaluatedJavascript.contains("""custom_event_onCoverImageViewLoad",{"viewId":"i","width":4,"height":3}"""))
    }

    @Test
    fun pickerConfirmedReturnsTheIndexAndCancelledFails() {
        picker("showPickerView", """{"array":["a","b","c"],"current":1,"title":"T"}""")
        confirm()
        // Confirming without moving the wheel returns the initial current index, 1.
        assertEquals(1, lastAnswer().getInt("index"))
        picker("showPickerView", """{"array":["a"]}""")
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals("showPickerView:fail cancel", lastAnswer().getString("errMsg"))
        picker("showDatePickerView", """{"mode":"week"}""")
        // A date picker mode of week is rejected at once, without a dialog answer.
        assertEquals("showDatePickerView:fail", lastAnswer().getString("errMsg"))
    }

    @Test
    fun multiPickerReportsColumnChangesAndIsUpdated() {
        picker("showMultiPickerView", """{"mode":"multiSelector","array":[["a","b"],["x","y"]],"current":[1,0]}""")
        // The second child of llWv is the wheel for column 1.
        val wheel = ShadowDialog.getLatestDialog().findViewById<android.widget.LinearLayout>(R.id.llWv).getChildAt(1) as WheelView
        wheel.select(1)
        idle()
        // Selecting on a wheel reports the column index to the page before confirmation.
        assertTrue(page.lastEvaluatedJavascript.contains("onMultiPickerViewChange") && page.lastEvaluatedJavascript.contains("\"column\":1"))
        // The update replaces the second column with three items and moves the selection to [1,2],
        // which confirm then returns.
        assertEquals("updateMultiPickerView:ok", answer("updateMultiPickerView", """{"array":[["a","b"],["p","q","r"]],"current":[1,2]}""").getString("errMsg"))
        confirm()
        assertEquals("[1,2]", lastAnswer().getJSONArray("current").toString())
    }

    @Test
    fun regionDateAndTimePickers() {
        // The region data has three top-level entries.
        assertEquals(3, answer("getRegionData", "{}").getJSONArray("data").length())
        picker("showMultiPickerView", """{"mode":"region","current":["广东省","深圳市","南山区"]}""")
        confirm()
        // The third code belongs to the third region in current, the district.
        assertEquals("440305", lastAnswer().getJSONArray("code").getString(2))
        // A leap day inside the given range is returned unchanged.
        picker("showDatePickerView", """{"mode":"date","current":"2020-02-29","range":{"start":"2019-01-01","end":"2021-12-31"}}""")
        confirm()
        assertEquals("2020-02-29", lastAnswer().getString("value"))
        // With fields set to month, the value keeps only year and month.
        picker("showDatePickerView", """{"mode":"date","fields":"month","current":"2021-03"}""")
        confirm()
        assertEquals("2021-03", lastAnswer().getString("value"))
        picker("showDatePickerView", """{"mode":"time","current":"08:30"}""")
        confirm()
        assertEquals("08:30", lastAnswer().getString("value"))
    }

    @Test
    fun renderingCacheOrientationAndUnknownEvents() {
        assertEquals("saveInitialRenderingCache:ok", answer("saveInitialRenderingCache", """{"path":"p","data":"cached"}""").getString("errMsg"))
        assertEquals("getInitialRenderingCache:ok", answer("getInitialRenderingCache", """{"path":"p"}""").getString("errMsg"))
        // Without a path the cache cannot be saved.
        assertEquals("saveInitialRenderingCache:fail", answer("saveInitialRenderingCache", "{}").getString("errMsg"))
        mapOf("landscape" to ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "auto" to ActivityInfo.SCREEN_ORIENTATION_USER).forEach { (orientation, requested) ->
            assertEquals("setPageOrientation:ok", answer("setPageOrientation", """{"orientation":"$orientation"}""").getString("errMsg"))
            // Each accepted orientation maps to the requested orientation shown in the map.
            assertEquals(requested, host.activity.requestedOrientation)
        }
        assertEquals("setPageOrientation:fail", answer("setPageOrientation", """{"orientation":"up"}""").getString("errMsg"))
        // After the rejected value, the activity is at portrait rather than the USER value that
        // "auto" set.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        send("noSuchEvent", "{}")
        // An unknown event sends no answer, so the last answer is still the previous failure.
        assertEquals("setPageOrientation:fail", lastAnswer().getString("errMsg"))
    }

    private fun service() = web(host.appService).lastEvaluatedJavascript.orEmpty()

    /**
     * Publishes a page event to the host with empty data and no callback.
     */
    private fun publish(event: String) {
        (page.getJavascriptInterface("PageJSBridge") as PageJSBridge).publish(event, "{}", null)
        idle()
    }

    @Test
    fun pullDownRefreshReachesTheService() {
        // Opens a second applet whose app.json enables pull-down refresh and repoints host at it,
        // so pageCore now refers to its page.
        host = open(offlineApplet { appId = "pull"; appPath = zip(File(app.cacheDir, "pull.zip"), "index.html" to "<p/>",
            "app.json" to """{"window":{"enablePullDownRefresh":true}}""").path }).getAppHost()
        // The drag from y 0 to 300 is long enough to start a refresh, which the service hears as a
        // manual pull-down.
        touch(pageCore.finRefreshLayout, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_MOVE to 300f,
            MotionEvent.ACTION_UP to 300f)
        assertTrue(service(), service().contains("onPullDownRefresh") && service().contains("manual"))
        call(host, "stopPullDownRefresh")
        // stopPullDownRefresh from the service ends the refreshing state.
        assertFalse(pageCore.finRefreshLayout.isRefreshing)
        call(host, "pageScrollTo", """{"scrollTop":10,"scrollId":"s"}""")
        // The scroll completes after a delay, so the looper is advanced 100 ms before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(service(), service().contains("onScrollDone") && service().contains("scrollTop:ok"))
    }

    @Test
    fun backClosesAnOpenPageContainer() {
        send("pageContainerState", """{"show":true}""")
        // While the page container is shown, back asks the page to close it instead of finishing
        // the activity.
        host.activity.onBackPressed()
        idle()
        assertTrue(page.lastEvaluatedJavascript.contains("closePageContainer"))
        assertFalse(host.activity.isFinishing)
        // With the container closed by the first press, back now finishes the activity.
        host.activity.onBackPressed()
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun htmlWebViewLoadsItsUrlAndItsBridgeAnswersApis() {
        // src arrives URL-encoded and header arrives as a JSON string; the load uses the decoded
        // URL and the parsed header map.
        send("insertHTMLWebView", """{"src":"https%3A%2F%2Fexample.com%2Fa%3Fb%3D1","header":"{\"X-A\":\"1\"}"}""")
        val site = web(pageCore.htmlWebLayout.webView)
        assertEquals("https://example.com/a?b=1", site.lastLoadedUrl)
        assertEquals("1", site.lastAdditionalHttpHeaders["X-A"])
        assertTrue(service().contains("insertHTMLWebView"))
        (site.getJavascriptInterface("WebJSBridge") as HtmlWebLayout.WebJSBridge).invokeHandler("getSystemInfo", "{}", "3")
        idle()
        val js = site.lastEvaluatedJavascript.orEmpty()
        assertTrue(js, js.startsWith("FinChatJSBridge.invokeCallbackHandler(3,") && js.contains("getSystemInfo:ok"))
        send("removeHTMLWebView", "{}")
        // Removing the view blanks it with about:blank and hides the layout.
        assertEquals("about:blank", site.lastLoadedUrl)
        assertFalse(pageCore.isHtmlWebLayoutVisible())
    }

    @Test
    fun webRtcComponentsKeepTheirState() {
        assertEquals("insertWebRTCVideo:ok", answer("insertWebRTCVideo", """{"viewId":"r","muted":true}""").getString("errMsg"))
        assertEquals("updateWebRTCVideo:ok", answer("updateWebRTCVideo", """{"viewId":"r","muted":false}""").getString("errMsg"))
        // No audio component has viewId r, so the audio update fails.
        assertEquals("updateWebRTCAudio:fail", answer("updateWebRTCAudio", """{"viewId":"r"}""").getString("errMsg"))
        assertEquals("removeWebRTCVideo:ok", answer("removeWebRTCVideo", """{"viewId":"r"}""").getString("errMsg"))
        // The video was removed, so removing it again fails.
        assertEquals("removeWebRTCVideo:fail", answer("removeWebRTCVideo", """{"viewId":"r"}""").getString("errMsg"))
    }

    @Test
    fun withPackagesReadyThePageIsInjectedAndItsRouteSent() {
        // Loads every package first so the relaunch below can inject the page.
        host.finContext().packageManager.loadAllPackages()
        host.getPageManager()!!.handleReLaunch()
        idle()
        publish("custom_event_viewReady")
        // viewReady triggers injection of the page's HTML into the document head.
        assertTrue(page.lastEvaluatedJavascript.orEmpty().contains("window.injectHtml(document.head"))
        publish("custom_event_DOMContentLoaded")
        // DOMContentLoaded then sends the route to the service as a reLaunch.
        assertTrue(service(), service().contains("onAppRoute") && service().contains("reLaunch"))
    }
}
