/*
 * Hosts one applet page as an Android view: a pull-to-refresh layout wraps a page web view and
 * native layers stacked with it, including text editors, camera, live player and pusher, canvas,
 * WebRTC, map, cover overlays, an embedded HTML web layout, an error view and a toast. The page
 * web view's JS bridge calls onWebMessage and onNativeEvent, which either route each event to a
 * native component or pass it to the service bridge through host, and then hand it to
 * PageCallback. Page HTML reaches the web view in one of two ways. loadContent loads a whole file
 * while packages are not ready, and injectPageHtml pushes it into document.head once packages are
 * ready and the view reports ready. After DOM content loads, an onAppRoute event is built and held
 * in pendingRouteEvent until runIfRouteAllowed lets it through. Resize, scroll-done and
 * pull-down-refresh events go to the service bridge tagged with this page's web view id.
 */
package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.widget.EditText
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.api.device.WindowInfoHelper
import com.syvonix.lib.applet.api.performance.AddPerformanceApi
import com.syvonix.lib.applet.base.client.ClientEvent
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.debug.remote.RemoteDebugger
import com.syvonix.lib.applet.embed.EmbedCapability
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.live.LivePlayerContainer
import com.syvonix.lib.applet.media.video.live.LivePusherContainer
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.WebViewEvent
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.hasContent
import com.syvonix.lib.applet.modules.ext.ignoreNull
import com.syvonix.lib.applet.modules.ext.isNotTrue
import com.syvonix.lib.applet.modules.ext.isTabPage
import com.syvonix.lib.applet.modules.ext.isUrlEncoded
import com.syvonix.lib.applet.modules.ext.jsonOptString
import com.syvonix.lib.applet.modules.ext.normalizePath
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.stripQuery
import com.syvonix.lib.applet.modules.ext.toDisplayText
import com.syvonix.lib.applet.modules.ext.toHtmlPath
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.packages.archive.PackageArchive
import com.syvonix.lib.applet.page.components.camera1.CameraCommander
import com.syvonix.lib.applet.page.components.camera1.CameraLayout
import com.syvonix.lib.applet.page.components.canvas.CanvasLayout
import com.syvonix.lib.applet.covers.CoversLayout
import com.syvonix.lib.applet.covers.CoversManager
import com.syvonix.lib.applet.page.components.embedded.EmbeddedManager
import com.syvonix.lib.applet.page.components.input.TextAreaConfirmBarManager
import com.syvonix.lib.applet.page.components.input.TextAreaConfirmBarManagerImpl
import com.syvonix.lib.applet.page.components.input.TextEditorManager
import com.syvonix.lib.applet.page.components.input.TextEditorManagerImpl
import com.syvonix.lib.applet.page.components.input.TextEditorsLayout
import com.syvonix.lib.applet.page.components.keyboardaccessory.KeyboardAccessoryLayout
import com.syvonix.lib.applet.page.components.keyboardaccessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.page.components.keyboardaccessory.KeyboardAccessoryManagerImpl
import com.syvonix.lib.applet.page.components.map.MapLayout
import com.syvonix.lib.applet.page.components.nativeview.NativeViewManager
import com.syvonix.lib.applet.page.components.picker.helper.PickerHelper
import com.syvonix.lib.applet.page.components.webrtc.WebRTCLayout
import com.syvonix.lib.applet.page.view.PageErrorView
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout
import com.syvonix.lib.applet.page.view.webview.BaseWebViewClient
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayoutHelper
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.PageWebViewClient
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.ArchiveFileUtils
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainThreadUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.utils.hideSoftInput
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.TbsWebViewChecker
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.widget.ToastView
import java.io.File
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

/**
 * A FrameLayout built in code from a FragmentActivity that owns one page's web view and native
 * components. It implements PageJSBridge.Callback, and init registers it with the page web view's
 * bridge so that bridge messages arrive in onWebMessage and onNativeEvent. Every child view is
 * created in init, except the video player container, which is created on first use.
 */
@SuppressLint("ViewConstructor")
class PageCore(
    val activity: FragmentActivity,
    val host: Host,
    private val appService: AppService,
    webApisManager: WebApisManager,
    val page: Page,
    path: String,
    openType: String,
    private val callback: PageCallback,
    htmlWebLayoutCallback: HtmlWebLayout.Callback?
) : FrameLayout(activity), PageJSBridge.Callback
{
    // Created only by ensureVideoPlayerContainer on the first video event. Code that may run
    // before then checks ::videoPlayerContainer.isInitialized first, as onPageCorePause and
    // onPageCoreResume do.
    lateinit var videoPlayerContainer: VideoPlayerContainer

    // Holds an onAppRoute event that sendAppRoute could not send yet. sendPendingRouteEvent sends
    // it and clears it; injectPageHtml and dispatchPendingRouteEvent both call
    // sendPendingRouteEvent. A newer held event replaces an older one.
    private var pendingRouteEvent: WebViewEvent? = null

    // Set by dispatchAppRoute to the latest onAppRoute event, even when the once-only guard kept
    // that event from being sent again.
    var onAppRouteEvent: WebViewEvent? = null

    // finAppInfo and appConfig are read from host on every access rather than cached, so they
    // follow whatever host currently holds.
    private val finAppInfo: FinAppInfo
        get() = host.finAppInfo
    private val appConfig: AppConfig
        get() = host.appConfig

    private val finAppletStateManager
        get() = host.appletComponents().stateManager()

    // Read by the insertKeyboardAccessory branch of onNativeEvent to pass the current keyboard
    // height to the accessory manager.
    val keyboardHeightProvider get() = host.keyboardHeightProvider()

    // Stores the last reported width at [0] and height at [1]. Both are null until the first size
    // is recorded. onPageResizeCheck compares the current size against them to skip sizes that
    // have not changed.
    private val lastSizeForOnResize: Array<Int?> by lazy { arrayOfNulls<Int>(2) }
    // Builds the onResize payload, which holds deviceOrientation ("landscape" when host reports a
    // landscape orientation, otherwise "portrait"), webviewId and the window size from
    // WindowInfoHelper. It sends the payload to the service bridge.
    private val onResizeRunnable: Runnable by lazy {
        val sendResize = {
            val json = JSONObject()
                .put(
                    "deviceOrientation",
                    if (host.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
                )
                .put("webviewId", pageWebView.viewId)
                .put(
                    "size",
                    WindowInfoHelper(host).windowSize()
                )
                .toString()
            sendToServiceBridge("onResize", json)
        }
        Runnable {
            // resizePending is cleared before the current-page check, so a run that returns early
            // still lets scheduleResize queue a later run.
            resizePending = false
            // Only the page host treats as current reports a resize. A page in the back stack
            // skips the send and keeps its old recorded size, so onPageResizeCheck reports it when
            // the page is shown again.
            if (host.currentPage()?.pageCore != this@PageCore) {
                return@Runnable
            }
            sendResize()
            // The size is recorded after sending. For example, once 1080x1920 has been reported, a
            // later check at 1080x1920 returns without sending.
            lastSizeForOnResize[0] = width
            lastSizeForOnResize[1] = height
        }
    }

    // Created on first use. In onWebMessage only custom_event_getImageBase64 is routed through it.
    private val pageEventHandler: PageEventHandler by lazy {
        PageEventHandler(appConfig, this)
    }

    // Handles updateCamera when embedded rendering is enabled. Otherwise cameraLayout handles that
    // event.
    val cameraCommander: CameraCommander by lazy {
        CameraCommander(this)
    }

    // Scroll-done state. mHandler and scrollRunnable are both non-null only while a scroll-done
    // report is waiting, and the runnable resets all three fields when it fires. hasPendingScroll
    // and the scroll listener rely on that pairing.
    private var mHandler: Handler? = null
    private var scrollRunnable: Runnable? = null
    private var scrollId: String? = null

    private val finContext: FinContext
        get() = host.finContext()
    // Recomputed on every access from the store name, framework version and appId. injectPageHtml
    // reads page files from this directory.
    private val sourceDir: File
        get() = StorageUtil.getMiniAppSourceDir(
            activity,
            finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion, finAppInfo.appId
        )
    private val storeManager: StoreDatabase
        get() = StoreDatabase.getInstance(activity.application)

    // How the page was opened, for example "appLaunch", "reLaunch", "redirectTo" or
    // "navigateBack". loadContent reassigns it. dispatchAppRoute, reportLaunchPageLoaded and
    // reportPageLoaded branch on it.
    var openType: String = openType

    // Reset on every onPageShow. createTimestamp stays fixed at construction and is the start
    // point of recordPageLoadDuration.
    var startShowTimestamp: Long = System.currentTimeMillis()
    var closeType: String? = null
    private val createTimestamp: Long = System.currentTimeMillis()

    // Set by loadContent for reLaunch and redirectTo. The next doUpdateVisitedHistory callback
    // reads it once, clears the web view history and resets it.
    private var needClearHistory: Boolean = false
    // Once-only latches: an onAppRoute for openType appLaunch or reLaunch reaches the service
    // bridge at most once per PageCore. Other open types send every time.
    private var appLaunchSent = false
    private var reLaunchSent = false

    // viewReady makes checkViewReady call onViewReady at most once. isPageHtmlInjected makes
    // injectPageHtml do its work at most once.
    private var viewReady = false
    private var isPageHtmlInjected = false
    // Set from the "pageContainerState" event's show flag. sendClosePageContainer clears it after
    // asking the page to close.
    var isPageContainerOpen = false
        private set

    var path: String = path

    // Set by showErrorOf and cleared by hideErrorView. A non-null value is what makes
    // refreshPackagesIfError retry, and isPageNotFound compares its title.
    var error: Error? = null
        private set

    // Becomes true on the first onPageShow and is not cleared by onPageHide. Resize reporting
    // waits for it.
    private var pageShown = false
    // True from the time scheduleResize posts onResizeRunnable until that runnable starts, so at
    // most one resize post is waiting at a time.
    private var resizePending = false
    // Set once injectPageHtml has injected the page. From then on runIfRouteAllowed sends route
    // events without needing force.
    private var navigationReady = false
    // Handed to VideoPlayerContainer when it is created, so a container made mid-session knows
    // whether the page was resumed.
    var pageCoreResumed = false

    var videoEmbeddedFullScreen = false

    var showForwardMenuByAppletApi: Boolean? = null

    // The setter mirrors the value into finRefreshLayout.isEnabled. The scroll listener narrows it
    // further so refreshing is allowed only at scroll top.
    private var pullDownRefreshEnabled: Boolean = false
        set(value) {
            field = value
            finRefreshLayout.isEnabled = value
        }

    val finRefreshLayout: FinRefreshLayout
    val embeddedManager: EmbeddedManager

    lateinit var pageWebView: PageWebView
    private lateinit var textEditorsLayout: TextEditorsLayout
    val textEditorManager: TextEditorManager
    private val nativeViewManager: NativeViewManager
    val cameraLayout: CameraLayout
    val livePlayerContainer: LivePlayerContainer
    val livePusherContainer: LivePusherContainer
    private val canvasLayout: CanvasLayout

    // Both are assigned in init and start GONE. onPageShow and onPageHide toggle webRtcView.
    // onNativeEvent routes map and WebRTC events to these two views.
    private var webRtcView: WebRTCLayout? = null

    internal var mapLayout: MapLayout? = null

    //显示或者隐藏输入框上点「完成」的bar
    val textAreaConfirmBarManager: TextAreaConfirmBarManager

    val keyboardAccessoryManager: KeyboardAccessoryManager

    // innerOverlay sits inside the web view's scrolling inner view with height Int.MAX_VALUE, so
    // covers in it scroll with content. overlay is a direct child of PageCore above the refresh
    // layout. Both start GONE and are handed to CoversManager.
    private val innerOverlay: CoversLayout
    private val overlay: CoversLayout
    private val viewLayoutManager: CoversManager
    val htmlWebLayout: HtmlWebLayout
    val errorView: PageErrorView
    val toastView: ToastView

    // Created by the first addListener call. While it is null, onPageShow and onPageHide notify
    // nobody.
    private var listeners: MutableList<PageCoreListener>? = null

    init {
        finRefreshLayout = FinRefreshLayout(context)
        // The refresh layout is PageCore's first child. Its content, the group built below, is
        // attached at the end of init.
        addView(finRefreshLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The initial refresh state comes from the app config for this page's path and is applied
        // through the setter.
        pullDownRefreshEnabled = appConfig.isEnablePullDownRefresh(path)
        finRefreshLayout.setOnRefreshListener(object : FinRefreshLayout.OnRefreshListener {
            override fun onRefresh(manual: Boolean) {
                FLog.d(TAG, "start onPullDownRefresh")
                // A manual pull sends refreshType "manual", and any other trigger sends an empty
                // string.
                val json = JSONObject().put("webViewId", pageWebView.viewId)
                    .put("refreshType", if (manual) "manual" else "")
                sendToServiceBridge("onPullDownRefresh", json.toString())
            }
        })
        // This group holds the web view and the layers stacked over it. Later addView calls draw
        // above earlier ones, and it becomes the refresh layout's content.
        val group: ViewGroup = FrameLayout(activity)
        // The page web view must be obtained first, because the managers created below and the
        // listeners set on it need it.
        pageWebView = finContext.webViewManager.obtainPageWebView(finAppInfo)
        embeddedManager = EmbeddedManager(this)
        // Registers this PageCore with the bridge, so that JS messages arrive in onWebMessage and
        // onNativeEvent.
        pageWebView.pageJSBridge.setCallback(this)
        // The tag is the page path while attached and is cleared in onDetachedFromWindow.
        pageWebView.tag = path
        pageWebView.setWebViewClient(PageWebViewClient(host, object : BaseWebViewClient.Callback {
            override fun onClientEvent(event: ClientEvent?, url: String?) {
            }

            // Sends onWindowInjected to the service bridge when a page load starts and again when
            // it finishes. isCanvasEmbedSupported is true only when TBS is enabled for both the
            // SDK config and the applet and EmbedCapability reports support, and false otherwise.
            // Nothing is sent once the activity is destroyed.
            private fun notifyWindowInjected() {
                if (activity.isDestroyed) {
                    return
                }
                if (TbsWebViewChecker.isTbsEnabled(
                        activity,
                        host.finAppConfig.isDisableTbs,
                        finAppInfo.isDisableTbs
                    )
                ) {
                    host.sendToServiceJSBridge(
                        "onWindowInjected",
                        JSONObject().put(
                            "isCanvasEmbedSupported",
                            EmbedCapability.getInstance(activity).isCanvasEmbedSupported()
                        ).toString()
                    )
                } else {
                    host.sendToServiceJSBridge(
                        "onWindowInjected",
                        JSONObject().put("isCanvasEmbedSupported", false).toString()
                    )
                }
            }

            override fun onPageStarted(webView: IWebView, url: String) {
                notifyWindowInjected()
            }

            override fun doUpdateVisitedHistory(webView: IWebView, url: String, isReload: Boolean) {
                FLog.d(TAG, "doUpdateVisitedHistory url : $url")
                // Runs on the first history update after a reLaunch or redirectTo load. Clearing
                // history there drops earlier entries from the web view's back stack, and the flag
                // is reset so the clear happens only once.
                if (needClearHistory) {
                    pageWebView.clearHistory()
                    needClearHistory = false
                }
            }

            override fun onReceivedError(
                webView: IWebView,
                url: String?,
                isForMainFrame: Boolean,
                errorCode: Int,
                description: String?
            ) {
                // Main-frame and resource load errors are only logged here. They do not set error
                // or show the error view.
                FLog.d(
                    TAG,
                    "pageWebView webViewClient onReceivedError : $url, $isForMainFrame, $errorCode, $description"
                )
            }

            override fun onReceivedHttpError(
                webView: IWebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                FLog.d(TAG, "pageWebView webViewClient onReceivedHttpError")
            }

            override fun onPageFinished(webView: IWebView, url: String) {
                notifyWindowInjected()
            }
        }))
        pageWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val lineNumber = consoleMessage.lineNumber()
                val message = consoleMessage.message()
                val level = consoleMessage.messageLevel()
                val sourceId = consoleMessage.sourceId()
                // Only error-level console messages matter. If one arrives before
                // DOMContentLoaded, the page is reloaded through loadContent, and after
                // DOMContentLoaded it is only logged.
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    FLog.d(
                        TAG,
                        "onConsoleMessage $lineNumber, $message, $level, $sourceId, " +
                                "${pageWebView.isDomContentLoaded()}, ${pageWebView.isViewReady()}"
                    )
                    if (!pageWebView.isDomContentLoaded()) {
                        reloadPage()
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onReceivedTitle(view: IWebView, title: String?) {
                // For remote debugging the document title is set to the web view id. The title !=
                // viewId check keeps the script from running again after the title already
                // matches.
                if (finAppInfo.appType == "remoteDebug") {
                    val viewId = pageWebView.viewId.toString()
                    if (title != viewId) {
                        view.loadJavaScript("document.title = '$viewId'")
                    }
                }
            }
        })
        pageWebView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                // While refreshing, the configured flag is kept. Otherwise refresh is allowed only
                // at the top: t = 0 with refresh enabled turns it on, and t = 120 turns it off.
                finRefreshLayout.isEnabled = if (finRefreshLayout.isRefreshing) {
                    pullDownRefreshEnabled
                } else {
                    t == 0 && pullDownRefreshEnabled
                }
                // A scroll during a pending scroll-done report pushes the report back another 100
                // ms and keeps the stored scrollId.
                if (mHandler != null && scrollRunnable != null) {
                    scheduleScrollDone(null)
                }
                // The text editors layer follows the page's vertical scroll so native inputs stay
                // over their page positions.
                textEditorsLayout.scrollY = t
            }
        })
        pageWebView.setOnPassivityTouchListener(object : PageWebView.OnPassivityTouchListener {
            private var passivityTouchDown = false

            // A down seen here arms the flag. If a later up, move or cancel arrives while it is
            // still armed and an EditText has focus, the soft keyboard is hidden and the flag is
            // disarmed.
            override fun beforeTouchEvent(event: MotionEvent?) {
                if (event != null) {
                    val action = event.action
                    if (action != MotionEvent.ACTION_DOWN) {
                        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE ||
                                    action == MotionEvent.ACTION_CANCEL) && passivityTouchDown
                        ) {
                            val currentFocus = activity.currentFocus
                            if (currentFocus != null && currentFocus is EditText) {
                                hideSoftInput(currentFocus.context)
                            }
                            passivityTouchDown = false
                        }
                    } else {
                        passivityTouchDown = true
                    }
                }
            }

            override fun afterTouchEvent(event: MotionEvent?) {
            }

            override fun onTouchEvent(event: MotionEvent?) {
                // A down delivered to onTouchEvent disarms the flag, so that gesture does not hide
                // the keyboard.
                if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                    passivityTouchDown = false
                }
            }
        })
        // Force dark needs API 29, and algorithmic darkening needs API 33.
        val sdkInt = Build.VERSION.SDK_INT
        // Below API 29 nothing is configured for dark mode.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            val systemDarkMode = ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
            val darkMode = appConfig.darkMode
            val themeStyle = finAppInfo.themeStyle
            FLog.d(
                TAG,
                "systemDarkMode:$systemDarkMode appletDarkMode:$darkMode appletThemeStyle:$themeStyle"
            )
            // An applet theme style overrides dark handling: force dark is off and the background
            // uses fin_color_bg_pure_auto whatever the system mode is.
            if (themeStyle != null) {
                pageWebView.setForceDarkAllowed(false)
                pageWebView.settings.setForceDark(WebSettings.FORCE_DARK_OFF)
                pageWebView.webView.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.fin_color_bg_pure_auto)
                )
            } else {
                // Force dark turns on only when the system is dark and the applet config enables
                // darkMode. Algorithmic darkening is also allowed on API 33 and up.
                if (systemDarkMode && darkMode) {
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        pageWebView.settings.setAlgorithmicDarkeningAllowed(true)
                    }
                    pageWebView.setForceDarkAllowed(true)
                    pageWebView.settings.setForceDark(WebSettings.FORCE_DARK_ON)
                } else {
                    pageWebView.setForceDarkAllowed(false)
                    pageWebView.settings.setForceDark(WebSettings.FORCE_DARK_OFF)
                }
                val themeStyleMode = ThemeModeUtil.getThemeStyleMode(host.finAppConfig.uiConfig)
                FLog.d(TAG, "themeStyleMode:$themeStyleMode")
                // The background is picked by theme style mode: 0 gives finColorAccent, 1 gives
                // black, 2 follows the system (dark gives black, light gives finColorAccent), and
                // any other value gives fin_color_bg_pure_auto.
                val backgroundColor = when (themeStyleMode) {
                    0 -> ContextCompat.getColor(context, R.color.finColorAccent)
                    1 -> ContextCompat.getColor(context, R.color.color_ff000000)
                    2 -> if (systemDarkMode) {
                        ContextCompat.getColor(context, R.color.color_ff000000)
                    } else {
                        ContextCompat.getColor(context, R.color.finColorAccent)
                    }
                    else -> ContextCompat.getColor(context, R.color.fin_color_bg_pure_auto)
                }
                pageWebView.webView.setBackgroundColor(backgroundColor)
            }
        }
        group.addView(pageWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Checked right after the web view joins the group. If the obtained web view already
        // reports ready, onViewReady runs now. Otherwise custom_event_viewReady triggers it later.
        checkViewReady()
        textEditorsLayout = TextEditorsLayout(this)
        group.addView(textEditorsLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        textEditorManager = TextEditorManagerImpl(activity, this, textEditorsLayout)
        val nativeViewLayout = FrameLayout(activity)
        // Views added to the inner view scroll with the page content.
        pageWebView.addToInnerView(nativeViewLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Native views live in a layout inside the web view's inner view, which scrolls with page
        // content.
        nativeViewManager = NativeViewManager(activity, this, nativeViewLayout)
        cameraLayout = CameraLayout(activity)
        cameraLayout.id = R.id.fin_applet_camera_layout
        cameraLayout.setup(this, appConfig)
        pageWebView.addToInnerView(cameraLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        livePlayerContainer = LivePlayerContainer(host)
        // The render-type tag identifies this container's kind on its view.
        livePlayerContainer.setTag(R.id.fin_can_hole_render_type, "livePlayerHole")
        livePlayerContainer.setup(this, appConfig)
        pageWebView.addToInnerView(livePlayerContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        livePusherContainer = LivePusherContainer(host)
        livePusherContainer.setTag(R.id.fin_can_hole_render_type, "livePusherHole")
        livePusherContainer.setup(this, appConfig)
        pageWebView.addToInnerView(livePusherContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        canvasLayout = CanvasLayout(activity)
        canvasLayout.initWith(this)
        pageWebView.addToInnerView(canvasLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        webRtcView = WebRTCLayout(activity, this).apply { visibility = View.GONE }
        pageWebView.addToInnerView(webRtcView!!, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        mapLayout = MapLayout(activity, this).apply { visibility = View.GONE }
        pageWebView.addToInnerView(mapLayout!!, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val confirmBarLayout = FrameLayout(activity)
        confirmBarLayout.visibility = View.GONE
        group.addView(confirmBarLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        textAreaConfirmBarManager = TextAreaConfirmBarManagerImpl(this, confirmBarLayout)
        val keyboardAccessoryLayout = KeyboardAccessoryLayout(activity)
        keyboardAccessoryLayout.visibility = View.GONE
        group.addView(keyboardAccessoryLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        keyboardAccessoryManager = KeyboardAccessoryManagerImpl(this, keyboardAccessoryLayout)
        innerOverlay = CoversLayout(activity)
        innerOverlay.visibility = View.GONE
        // Int.MAX_VALUE as height lets the inner overlay cover any content length inside the
        // scrolling inner view.
        pageWebView.addToInnerView(innerOverlay, LayoutParams.MATCH_PARENT, Int.MAX_VALUE)
        overlay = CoversLayout(activity)
        overlay.visibility = View.GONE
        addView(overlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // These layers are what CoversManager arranges covers against. The video player container
        // is not in the list because it is created later; ensureVideoPlayerContainer adds it
        // through addOtherParent.
        val coveredViews = ArrayList<FrameLayout>()
        coveredViews.add(cameraLayout)
        coveredViews.add(nativeViewLayout)
        coveredViews.add(livePlayerContainer)
        coveredViews.add(livePusherContainer)
        coveredViews.add(keyboardAccessoryLayout)
        mapLayout?.let { coveredViews.add(it) }
        viewLayoutManager = CoversManager(host, this, innerOverlay, overlay, coveredViews)
        // Starts GONE. Its visibility is what isHtmlWebLayoutVisible reads, and that in turn gates
        // pull-down refresh and the show and hide helpers.
        htmlWebLayout = HtmlWebLayout(host, null, webApisManager, pageWebView, htmlWebLayoutCallback)
        htmlWebLayout.visibility = View.GONE
        group.addView(htmlWebLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        errorView = PageErrorView(host)
        errorView.visibility = View.GONE
        errorView.setCallback(object : PageErrorView.Callback {
            // The retry button reuses refreshPackagesIfError, which does nothing once error has
            // been cleared.
            override fun onRetry() {
                refreshPackagesIfError()
            }
        })
        group.addView(errorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        toastView = ToastView(context, appConfig)
        // The toast is a direct child of PageCore, added last, so it draws above the refresh
        // layout and overlay and does not scroll with content.
        addView(toastView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        finRefreshLayout.setHeader(DefaultRefreshHeader(context))
        // Header and content are set last, after the group has all its layers.
        finRefreshLayout.setContent(group)
    }

    val currentInputId: Long
        get() = textEditorManager.currentInputId()

    val currentPageUserAgent: String?
        get() = pageWebView.settings.userAgentString

    // htmlWebViewUrl and htmlWebViewUserAgent return null while the HTML web layout is hidden.
    val htmlWebViewUrl: String?
        get() = if (isHtmlWebLayoutVisible()) htmlWebLayout.url else null

    val htmlWebViewUserAgent: String?
        get() = if (isHtmlWebLayoutVisible()) htmlWebLayout.userAgent else null

    // pageCoreId comes from the page web view, while pageId comes from the Page object.
    val pageCoreId: Int
        get() = pageWebView.viewId

    val pageId: Int
        get() = page.webViewId

    val textAreaConfirmBar get() = textAreaConfirmBarManager.confirmBar()

    // A one-way latch called from init and from custom_event_viewReady. Once the web view reports
    // ready, onViewReady runs exactly once. viewReady stays set even if onViewReady returns early
    // because packages are not ready.
    private fun checkViewReady() {
        if (viewReady) {
            return
        }

        val isViewReady = pageWebView.isViewReady()
        if (isViewReady) {
            viewReady = true
            onViewReady()
        }
    }

    // Clearing error here also stops refreshPackagesIfError from retrying.
    private fun hideErrorView() {
        error = null
        errorView.visibility = View.GONE
    }

    // Does nothing unless the page reported its container open. It asks the page bridge to close
    // the container and then marks it closed.
    private fun sendClosePageContainer() {
        if (!isPageContainerOpen) {
            return
        }
        sendToPageBridge("closePageContainer", null)
        isPageContainerOpen = false
    }

    // Builds the video container on the first video event, passing the current resume state. The
    // container goes into the web view's scrolling inner view and is registered with the covers
    // manager so covers can be laid over it.
    private fun ensureVideoPlayerContainer() {
        if (::videoPlayerContainer.isInitialized) {
            return
        }
        videoPlayerContainer = VideoPlayerContainer(host).apply {
            setTag(R.id.fin_can_hole_render_type, "videoHole")
            setPageResumedBeforeLifeOnPause(pageCoreResumed)
            setup(this@PageCore, appConfig)
        }
        pageWebView.addToInnerView(videoPlayerContainer, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        viewLayoutManager.addOtherParent(videoPlayerContainer)
    }

    private fun withVideoPlayerContainer(action: (VideoPlayerContainer) -> Unit) {
        ensureVideoPlayerContainer()
        action(videoPlayerContainer)
    }

    private fun isPageNotFound(): Boolean {
        // True when the recorded error title equals either not-found string. loadContent records
        // the display text of fin_applet_page_not_found_notice, so its 13001 error matches the
        // second comparison.
        return error?.title == activity.getString(R.string.fin_applet_page_not_found)
                || error?.title == activity.getString(R.string.fin_applet_page_not_found_notice).toDisplayText()
    }

    private fun isPackageReady(): Boolean {
        return finContext.packageManager.isPackagesReady()
    }

    // The message fills both text arguments of Error. The state manager, not this view, decides
    // how the error is shown.
    private fun showErrorOf(code: Int, msg: String?) {
        val pageError = Error(code, msg, msg)
        error = pageError
        finAppletStateManager.onPageError(this, pageError)
    }

    // Runs only when packages are ready. It starts a background load of all packages and injects
    // the page HTML. When packages are not ready it does nothing, and loadContent takes the
    // file-loading path instead.
    private fun onViewReady() {
        if (!isPackageReady()) {
            return
        }
        FLog.d(TAG, "onViewReady $path")
        getPackages()
        injectPageHtml()
    }

    // Measures from construction to the DOMContentLoaded message. For example, a page created at t
    // = 1000 ms whose message arrives at t = 1850 ms records 850 ms. The path is recorded with its
    // query stripped and normalized.
    private fun recordPageLoadDuration() {
        val endTimestamp = System.currentTimeMillis()
        val duration = endTimestamp - createTimestamp
        eventRecorder.recordDomContentLoaded(
            finAppInfo.appId.ignoreNull(),
            finAppInfo.appVersion.ignoreNull(),
            finAppInfo.sequence.orZero(),
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion.ignoreNull(),
            finAppInfo.groupId.ignoreNull(),
            host.storeConfig().apiServer,
            pageWebView.viewId.toString(),
            path.stripQuery().normalizePath(),
            endTimestamp,
            duration
        )
    }

    // The app scene comes from the start params and is passed through ignoreNull. The remaining
    // values come from the elementClick event.
    private fun recordElementClick(
        timestamp: Long,
        latestScene: String,
        elementId: String,
        elementName: String,
        elementContent: String,
        elementType: String
    ) {
        val startParams = finAppInfo.startParams
        val scene = startParams?.scene.ignoreNull()
        eventRecorder.recordElementClick(
            finAppInfo.appId.ignoreNull(),
            finAppInfo.appVersion.ignoreNull(),
            finAppInfo.sequence.orZero(),
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion.ignoreNull(),
            finAppInfo.groupId.ignoreNull(),
            host.storeConfig().apiServer,
            timestamp,
            scene,
            latestScene,
            elementId,
            elementName,
            elementContent,
            elementType
        )
    }

    // Retries only when an error is recorded. Ready packages are refreshed first, then the page loads
    // again.
    private fun refreshPackagesIfError() {
        if (error == null) {
            return
        }
        // Ready packages are reloaded in the background, and reloadPage then runs on the view's
        // message queue after they finish.
        if (isPackageReady()) {
            getPackages { reloadPage() }
        } else {
            reloadPage()
        }
    }

    // In remote debug mode, marks this page as the debugger's current page only when the page
    // container's current view id matches this web view's id.
    fun checkRemoteDebugView() {
        if (finAppInfo.appType == "remoteDebug") {
            val viewId = pageWebView.viewId.toString()
            val container = host.pageContainer()
            if (container?.currentViewId()?.toString() == viewId) {
                RemoteDebugger.setCurrentPage(viewId)
            }
        }
    }

    fun hideToast(event: String, data: String?) {
        toastView.hide(event, data)
    }

    fun showToast(visible: Boolean, data: String?) {
        toastView.show(visible, data)
    }

    // These register methods require non-null arguments. A null handler or callback throws
    // NullPointerException at the !!.
    fun registerLivePlayerCallback(subscribeHandler: String?, callback: ICallback?) {
        livePlayerContainer.setCallback(subscribeHandler!!, callback!!)
    }

    fun registerLivePusherCallback(subscribeHandler: String?, callback: ICallback?) {
        livePusherContainer.setCallback(subscribeHandler!!, callback!!)
    }

    fun registerNativeViewCallback(subscribeHandler: String?, callback: ICallback?) {
        nativeViewManager.setCallback(subscribeHandler!!, callback!!)
    }

    // openType is always stored. When packages are ready, the page HTML is injected instead.
    fun loadContent(openType: String) {
        this.openType = openType
        if (isPackageReady()) {
            return injectPageHtml()
        }

        // Resolves the page path to its file path relative to the applet source directory.
        val curPath = AppConfig.getPath(this.path, true)
        val filesDir = appConfig.getMiniAppSourcePath(context)
        val baseUrl = FileUtil.toFileUrl(filesDir) + File.separator
        val content: ByteArray?
        if (PackageArchive.isArchived(appConfig.appId)) {
            var curPkg = finContext.packageManager.findPackage(path)
            if (curPkg == null) {
                finContext.packageManager.loadAllPackages()
                curPkg = finContext.packageManager.findPackage(path)
            }
            content = PackageArchive.readEntry(
                PackageArchive.open("$filesDir${curPkg?.name}${StorageUtil.ARCHIVE_SUFFIX}"),
                curPath
            )
        } else {
            content = null
        }
        val contentFile = File(filesDir, curPath)
        // The not-found error is raised only when there is neither a loose file nor an archive
        // entry.
        if (!contentFile.exists() && content == null) {
            val msg = activity.getString(R.string.fin_applet_page_not_found_notice).toDisplayText()
            showErrorOf(13001, msg)
            return
        }
        hideErrorView()
        val data = FileUtil.readContent(contentFile)

        FLog.d(TAG, "loadContent $pageWebView, BaseURL: $baseUrl, ${data.length}")
        // reLaunch and redirectTo mark the history to be cleared on the next
        // doUpdateVisitedHistory.
        if (openType == "reLaunch" || openType == "redirectTo") {
            needClearHistory = true
        }
        // Archive bytes, decoded as UTF-8, take precedence over the loose file.
        val html = if (content != null) String(content, Charsets.UTF_8) else contentFile.readText()
        val newHtml = pageWebView.processHtml(html, null, null, null)
        // baseUrl is the file URL of the source directory with a trailing separator, so relative
        // references in the HTML resolve against that directory.
        pageWebView.loadDataWithBaseURL(
            baseUrl, newHtml,
            "text/html", "UTF-8", null
        )
        if (openType == "reLaunch" || openType == "redirectTo") {
            // For reLaunch and redirectTo the HTML web layout is also told to clear its history.
            htmlWebLayout.setNeedClearWebViewHistory(true)
        }
    }

    private fun fetchInitialRenderingCache(param: String?, callbackHandler: String?) {
        FLog.d(TAG, "getInitialRenderingCache params : $param")

        try {
            // The cache key is the MD5 of appId + "render-cache:" + path, the same key
            // saveRenderingCache writes. A null param becomes text through ignoreNull before
            // parsing.
            val path = JSONObject(param.ignoreNull()).getString("path")
            val renderCacheStore = storeManager.renderingCacheStore()
            val renderCache: RenderingCache? =
                renderCacheStore.getById(MD5Utils.getMD5String(appConfig.appId + "render-cache:" + path))
            // The cached data, or null when nothing is stored, is pushed to the page before the ok
            // callback. A bad param or a missing "path" raises JSONException and leads to the fail
            // callback instead.
            sendToPageBridge("onInitialRenderingCacheReady", renderCache?.data)
            invokeCallbackHandler(
                callbackHandler,
                JSONObject().put("errMsg", "getInitialRenderingCache:ok").toString()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallbackHandler(
                    callbackHandler,
                    JSONObject().put("errMsg", "getInitialRenderingCache:fail").toString()
                )
            } catch (e1: JSONException) {
                e1.printStackTrace()
                // If even building the fail JSON throws, a literal fail string is sent so the
                // callback still fires.
                invokeCallbackHandler(callbackHandler, "{\"errMsg\":\"getInitialRenderingCache:fail\"}")
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun applyPageOrientation(param: String?, callbackHandler: String?) {
        val func = "setPageOrientation"

        val page = page
        // Only NormalPage supports orientation. For other pages it returns without invoking the
        // callback.
        if (page !is NormalPage) {
            return
        }
        val orientation = param.jsonOptString("orientation", "")
        // Any non-empty value is stored on the page before validation, even one that is not
        // handled below.
        if (!orientation.isNullOrEmpty()) {
            page.pageOrientation = orientation
        }
        when (orientation) {
            "landscape" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                invokeCallbackHandler(callbackHandler, apiOkString(func))
                return
            }
            "portrait" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                invokeCallbackHandler(callbackHandler, apiOkString(func))
                return
            }
            "auto" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                invokeCallbackHandler(callbackHandler, apiOkString(func))
                return
            }
        }
        // Empty or unknown values fall back to portrait and report fail. For example, "landscape"
        // gives USER_LANDSCAPE and ok, while "sideways" is stored, sets portrait and reports fail.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        invokeCallbackHandler(callbackHandler, apiFailString(func))
    }

    // Loads all packages on a background thread. onLoaded, if given, is posted to this view's
    // message queue so it runs on the main thread.
    private fun getPackages(onLoaded: (() -> Unit)? = null) {
        doAsync {
            finContext.packageManager.loadAllPackages()
            onLoaded?.let { post(it) }
        }
    }

    // Can only turn refresh on, and only when the HTML web layout is hidden and the config enables
    // it for the path. disablePullDownRefresh turns it off.
    fun updatePullDownRefresh() {
        // no pull-down refresh while the HTML web layout covers the page
        if (isHtmlWebLayoutVisible()) {
            return
        }
        if (appConfig.isEnablePullDownRefresh(path)) {
            pullDownRefreshEnabled = true
        }
    }

    fun disablePullDownRefresh() {
        pullDownRefreshEnabled = false
    }

    fun hasPendingScroll(): Boolean {
        return mHandler != null && scrollRunnable != null
    }

    // Debounces the scroll-done report by 100 ms. Each call cancels the waiting runnable and
    // reposts it, and the first non-null scrollId is kept until the report fires. For example, a
    // call with "s1" at 0 ms followed by a scroll at 60 ms sends a single onScrollDone carrying
    // "s1" at about 160 ms, then resets the state.
    fun scheduleScrollDone(scrollId: String?) {
        if (mHandler == null) {
            mHandler = Handler(Looper.getMainLooper())
        }
        val runnable = scrollRunnable
        if (runnable != null) {
            mHandler?.removeCallbacks(runnable)
        }
        if (this.scrollId == null && scrollId != null) {
            this.scrollId = scrollId
        }
        val scrollDone = Runnable {
            val json = apiOk("scrollTop")
            json.put("scrollId", this@PageCore.scrollId)
            sendToServiceBridge("onScrollDone", json.toString())
            mHandler = null
            scrollRunnable = null
            this@PageCore.scrollId = null
        }
        mHandler?.postDelayed(scrollDone, 100L)
        scrollRunnable = scrollDone
    }

    // Handles messages from the page web view. Some custom events are handled locally, and the
    // rest go to the service bridge tagged with this web view's id. Every message, including one
    // with a null event, ends with callback.onWebMessage.
    override fun onWebMessage(
        webView: PageWebView,
        event: String?,
        params: String?,
        callbackHandler: String?
    ) {
        if (event != null) {
            when (event) {
                "custom_event_H5_LOG_MSG" -> {
                    FLog.d(TAG, params)
                }
                "custom_event_getImageBase64" -> {
                    pageEventHandler.handle(event, params)
                }
                "custom_event_viewReady" -> {
                    checkViewReady()
                }
                "custom_event_PAGE_EVENT" -> {
                    sendToServiceBridge(event, params)
                }
                "custom_event_PAGE_SHARE" -> {
                    // Page share messages reach the service as onShareAppMessage.
                    sendToServiceBridge("onShareAppMessage", params)
                }
                "custom_event_DOMContentLoaded" -> {
                    FLog.d(TAG, "custom_event_DOMContentLoaded")
                    // Load duration is recorded on every DOMContentLoaded message. Of the pages,
                    // only tab pages report their route from here.
                    recordPageLoadDuration()
                    if (page.isTabPage()) {
                        onDomContentLoaded()
                    }
                    sendToServiceBridge("DOMContentLoaded", params)
                    webView.setScrollBarEnabled(false, true)
                    htmlWebLayout.webView.setScrollBarEnabled(true, true)
                }
                else -> {
                    sendToServiceBridge(event, params)
                }
            }
        } else {
            sendToServiceBridge(event, params)
        }

        callback.onWebMessage(this, event, params, callbackHandler)
    }

    // Sends the route report only if the web view itself confirms DOM content has loaded.
    fun onDomContentLoaded() {
        val isDomContentLoaded = pageWebView.isDomContentLoaded()
        FLog.d(TAG, "onDomContentLoaded path: $path, isDomContentLoaded : $isDomContentLoaded")
        if (!isDomContentLoaded) {
            return
        }
        reportPageLoaded()
    }

    fun reportLaunchPageLoaded() {
        // Only pages opened by appLaunch or reLaunch report here. A NormalPage is told it has
        // launched before the route is reported.
        if (openType == "appLaunch" || openType == "reLaunch") {
            val page = page
            if (page is NormalPage) {
                page.onPageLaunched()
            }
            reportPageLoaded()
        }
    }

    private fun reportPageLoaded() {
        // Builds the onAppRoute params: webviewId, openType, the resolved path, a query object,
        // referrerInfo if any, and notFound when the error is a not-found error.
        val notFound = isPageNotFound()
        val params = try {
            JSONObject().apply {
                put("webviewId", pageWebView.viewId)
                put("openType", openType)
                if (!TextUtils.isEmpty(path)) {
                    put("path", AppConfig.getPath(path, true))
                    val query = JSONObject()
                    val startParams = finContext.onAppRouteStartParams
                    val launchParam = startParams?.launchParams
                    val referrerInfo = startParams?.referrerInfo
                    // Launch params take precedence over the path's query. They are parsed as
                    // key=value pairs joined by "&", and an item with no "=" after its first
                    // character is skipped. For example, "a=1&b=2" gives {"a":"1","b":"2"}.
                    if (launchParam != null && launchParam.isNotEmpty()) {
                        // 从 启动参数 中解析出 query
                        launchParam.split("&").forEach { item ->
                            if (item.indexOf("=") > 0) {
                                val index = item.split("=").toTypedArray()
                                query.put(index[0], index[1])
                            }
                        }
                        // Launch params are cleared after use, so only the first route report sees
                        // them.
                        startParams!!.launchParams = null
                    } else {
                        // 从 path 中解析出 query
                        val pathQuery = path.substringAfter("?")
                        if (pathQuery.isNotEmpty()) {
                            pathQuery.split("&").forEach { item ->
                                if (item.indexOf("=") > 0) {
                                    val index = item.split("=").toTypedArray()
                                    query.put(index[0], index[1])
                                }
                            }
                        }
                    }
                    put("query", query)
                    if (referrerInfo != null) {
                        put("referrerInfo", referrerInfo)
                        // referrerInfo 只响应一次
                        startParams!!.referrerInfo = null
                    }
                }
                if (notFound) {
                    put("notFound", true)
                }
            }.toString()
        } catch (e: JSONException) {
            // If assembly fails, an empty JSON object is sent so the route event still goes out.
            FLog.e(TAG, "onDomContentLoaded assembly params exception!")
            "{}"
        }
        sendAppRoute(params, notFound)
        // A route-end performance trace is recorded except for appLaunch and navigateBack.
        if (openType != "appLaunch" && openType != "navigateBack") {
            traceRouteEnd(openType, path, pageId)
        }
    }

    private fun traceRouteEnd(navType: String, fromPath: String, pageId: Int) {
        val performanceManager: IAppletPerformanceManager = finContext.performanceManager
        // Ends a "navigation"/"route" performance event. The tag is the raw path, the path field
        // is resolved through AppConfig.getPath, and both time fields are set to the moment of the
        // call.
        performanceManager.traceEventEnd(Performance("navigation", "route").apply {
            tag = fromPath
            startTime = System.currentTimeMillis()
            navigationType = navType
            navigationStart = System.currentTimeMillis()
            path = AppConfig.getPath(fromPath)
            this.pageId = pageId
        })
    }

    private fun saveRenderingCache(param: String?, callbackHandler: String?) {
        FLog.d(TAG, "saveInitialRenderingCache params : $param")

        try {
            val json = JSONObject(param.ignoreNull())
            // Both "path" and "data" must be present as strings. getString throws JSONException
            // when either is missing, which leads to the fail callback.
            val path = json.getString("path")
            val data = json.getString("data")
            val renderCacheStore = storeManager.renderingCacheStore()
            // Written under the same MD5 key that fetchInitialRenderingCache reads.
            renderCacheStore.save(
                RenderingCache(
                    MD5Utils.getMD5String(appConfig.appId + "render-cache:" + path),
                    data
                )
            )
            invokeCallbackHandler(
                callbackHandler,
                JSONObject().put("errMsg", "saveInitialRenderingCache:ok").toString()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallbackHandler(
                    callbackHandler,
                    JSONObject().put("errMsg", "saveInitialRenderingCache:fail").toString()
                )
            } catch (e1: JSONException) {
                e1.printStackTrace()
                invokeCallbackHandler(callbackHandler, "{\"errMsg\":\"saveInitialRenderingCache:fail\"}")
            }
        }
    }

    // Returns true when a page container was open and a close was sent, so handleBackPressed
    // treats that back press as consumed.
    fun tryClosePageContainer(): Boolean {
        return if (isPageContainerOpen) {
            sendClosePageContainer()
            true
        } else {
            false
        }
    }

    fun handleBackPressed(): Boolean {
        return tryClosePageContainer()
    }

    fun closePageContainer() {
        sendClosePageContainer()
    }

    // The video container is touched only if it exists. Live player and pusher always receive the
    // pause and resume calls.
    fun onPageCorePause() {
        pageCoreResumed = false
        if (::videoPlayerContainer.isInitialized) {
            videoPlayerContainer.onPagePause()
        }

        livePlayerContainer.onPagePause()
        livePusherContainer.onPagePause()
    }

    fun onPageCoreResume() {
        pageCoreResumed = true
        if (::videoPlayerContainer.isInitialized) {
            videoPlayerContainer.onPageResume()
        }

        livePlayerContainer.onPageResume()
        livePusherContainer.onPageResume()
    }

    fun dispatchPendingRouteEvent() {
        sendPendingRouteEvent()
    }

    // Starts a background load of this path's package, resets the show timestamp and checks for a
    // size change since last shown. It then marks the page shown, shows WebRTC and the HTML web
    // layout and resumes the editors. Listeners are notified with openType, and a recorded error
    // is retried.
    fun onPageShow() {
        doAsync {
            finContext.packageManager.loadPackageForPath(path)
        }
        startShowTimestamp = System.currentTimeMillis()
        onPageResizeCheck()
        pageShown = true
        webRtcView?.visibility = View.VISIBLE
        showHtmlWebLayout()
        textEditorManager.onResume()
        listeners?.forEach { listener -> listener.onShow(openType) }

        refreshPackagesIfError()

        // In remote debug mode, this page becomes the debugger's current page only when remote
        // debugging is enabled on its web view.
        if (finAppInfo.appType == "remoteDebug") {
            if (pageWebView.isRemoteDebugEnabled()) {
                RemoteDebugger.setCurrentPage(pageWebView.viewId.toString())
            }
        }
    }

    fun onPageHide() {
        webRtcView?.visibility = View.GONE
        hideHtmlWebLayout()
        textEditorManager.onPause()
        // Listeners receive closeType, or an empty string when none was set.
        listeners?.forEach { listener -> listener.onHide(closeType ?: "") }
    }

    fun isHtmlWebLayoutVisible(): Boolean {
        return htmlWebLayout.visibility == View.VISIBLE
    }

    fun resetTextEditor() {
        textEditorManager.reset()
    }

    fun onKeyboardShow(inputId: Long, keyboardHeight: Int, showConfirmBar: Boolean) {
        // A keyboard accessory for the input takes precedence and hides the confirm bar. The
        // confirm bar is shown only when there is no accessory and showConfirmBar is true.
        if (keyboardAccessoryManager.show(inputId, keyboardHeight)) {
            textAreaConfirmBarManager.hide()
        } else if (showConfirmBar) {
            textAreaConfirmBarManager.show(keyboardHeight)
        } else {
            textAreaConfirmBarManager.hide()
        }
    }

    fun onKeyboardHide(inputId: Long) {
        textAreaConfirmBarManager.hide()
        keyboardAccessoryManager.hide(inputId)
    }

    fun getKeyboardAccessory(inputId: Long) = keyboardAccessoryManager.get(inputId)

    // A listener already in the list is not added twice.
    fun addListener(listener: PageCoreListener) {
        if (listeners == null) {
            listeners = ArrayList()
        }
        if (listeners?.contains(listener).isNotTrue()) {
            listeners?.add(listener)
        }
    }

    fun removeListener(listener: PageCoreListener) {
        listeners?.remove(listener)
    }

    // sendToWebView is an alias of htmlWebLayout.webView.sendToWebJSBridge
    fun sendToWebView(
        event: String?,
        params: String?,
        viewId: Int? = null,
        callback: ValueCallback<String>? = null
    ) {
        htmlWebLayout.webView.sendToWebJSBridge(
            event,
            params,
            viewId,
            callback
        )
    }

    // sendToPageBridge is an alias of pageWebView.sendToPageJSBridge
    fun sendToPageBridge(
        event: String?,
        params: String?,
        viewId: Int? = null,
        callback: ValueCallback<String>? = null
    ) {
        pageWebView.sendToPageJSBridge(event, params, viewId, callback)
    }

    fun invokeCallbackHandler(callbackHandler: String?, result: String?) {
        // The handler and result strings are inserted as they are into a JS call, so both must
        // already be valid JS expressions, such as a handler id and a JSON text.
        pageWebView.loadJavaScript("javascript:FinChatJSBridge.invokeCallbackHandler($callbackHandler,$result)")
    }

    private fun sendToServiceBridge(event: String?, params: String?) {
        // Every service-bridge event from this page carries its web view id.
        host.sendToServiceJSBridge(event, params, pageWebView.viewId)
    }

    private fun sendAppLaunchOnce(event: String?, params: String?) {
        if (!appLaunchSent) {
            appLaunchSent = true
            sendToServiceBridge(event, params)
        }
    }

    private fun sendReLaunchOnce(event: String?, params: String?) {
        if (!reLaunchSent) {
            reLaunchSent = true
            sendToServiceBridge(event, params)
        }
    }

    // Sends onAppRoute through the once-only guard for appLaunch and reLaunch, and directly for
    // other types. onAppRouteEvent is updated either way.
    private fun dispatchAppRoute(params: String) {
        when (openType) {
            "appLaunch" -> sendAppLaunchOnce("onAppRoute", params)
            "reLaunch" -> sendReLaunchOnce("onAppRoute", params)
            else -> sendToServiceBridge("onAppRoute", params)
        }
        val viewId = pageWebView.viewId
        onAppRouteEvent = WebViewEvent("onAppRoute", params, viewId)
    }

    private fun sendAppRoute(params: String, notFound: Boolean) {
        // When runIfRouteAllowed refuses, the event is held as pending. For appLaunch and reLaunch
        // it is held only if that type has not already been sent, so a route that already went out
        // is not queued again.
        runIfRouteAllowed(notFound, {
            dispatchAppRoute(params)
        }, {
            // keep the route event until it may be sent
            val viewId = pageWebView.viewId
            if (openType == "appLaunch") {
                if (!appLaunchSent) {
                    pendingRouteEvent = WebViewEvent("onAppRoute", params, viewId)
                }
            } else if (openType == "reLaunch") {
                if (!reLaunchSent) {
                    pendingRouteEvent = WebViewEvent("onAppRoute", params, viewId)
                }
            } else {
                pendingRouteEvent = WebViewEvent("onAppRoute", params, viewId)
            }
        })
    }

    private fun sendPendingRouteEvent() {
        // A not-found page is allowed through, so its route is not held back waiting for
        // injection.
        runIfRouteAllowed(isPageNotFound(), {
            val event = pendingRouteEvent
            if (event != null) {
                pendingRouteEvent = null
                dispatchAppRoute(event.params)
            }
        })
    }

    // Runs action while the app service is ready and the package state allows it, otherwise fallback.
    private fun runIfRouteAllowed(force: Boolean, action: () -> Unit, fallback: (() -> Unit)? = null) {
        // With the app service not ready, the event is always held. With packages not ready,
        // nothing waits for injection and the event is sent. Otherwise it is sent once navigation
        // is ready or when forced. For example, with the service ready, packages ready, HTML not
        // injected and the page found, the event is held.
        if (!appService.isReady()) {
            fallback?.invoke()
            return
        }
        if (!isPackageReady()) {
            action()
            return
        }
        if (navigationReady) {
            action()
            return
        }
        if (force) {
            action()
            return
        }
        fallback?.invoke()
    }

    // Dispatches component commands from the page to native managers and ignores unknown events.
    // Afterwards it calls callback.onNativeEvent, except when insertHTMLWebView or
    // updateHTMLWebView returns early because its header JSON is malformed.
    override fun onNativeEvent(
        webView: PageWebView,
        event: String?,
        params: String?,
        callbackHandler: String?
    ) {
        if (event != null) {
            when (event) {
                "saveInitialRenderingCache" -> saveRenderingCache(params, callbackHandler)
                "getInitialRenderingCache" -> fetchInitialRenderingCache(params, callbackHandler)
                "hideNativeView" -> nativeViewManager.hideNativeView(params, callbackHandler)
                "showNativeView" -> nativeViewManager.showNativeView(params, callbackHandler)
                "updateNativeView" -> nativeViewManager.updateNativeView(params, callbackHandler)
                "invokeNativeViewTask" -> nativeViewManager.invokeNativeViewTask(params, callbackHandler)
                "insertKeyboardAccessory" -> keyboardAccessoryManager.insertKeyboardAccessory(
                    keyboardHeightProvider.currentKeyboardHeight(), params, callbackHandler
                )
                "updateKeyboardAccessory" -> keyboardAccessoryManager.updateKeyboardAccessory(params, callbackHandler)
                "removeKeyboardAccessory" -> keyboardAccessoryManager.removeKeyboardAccessory(params, callbackHandler)
                "showLivePlayer" -> livePlayerContainer.showLivePlayer(params, callbackHandler)
                "updateLivePlayer" -> livePlayerContainer.updateLivePlayer(params, callbackHandler)
                "removeLivePlayer" -> livePlayerContainer.removeLivePlayer(params, callbackHandler)
                "showLivePusher" -> livePusherContainer.showLivePusher(params, callbackHandler)
                "updateLivePusher" -> livePusherContainer.updateLivePusher(params, callbackHandler)
                "removeLivePusher" -> livePusherContainer.removeLivePusher(params, callbackHandler)
                "showMultiPickerView" -> MainThreadUtils.postDelayed(500L) {
                    val mode = JSONObject(params ?: "{}").optString("mode")
                    when (mode) {
                        "region" -> PickerHelper.showRegionPicker(context, params, callbackHandler, this)
                        "multiSelector" -> PickerHelper.showMultiSelectorPicker(
                            context, params, callbackHandler, this
                        )
                        else -> invokeCallbackHandler(callbackHandler, apiFailString("showMultiPickerView"))
                    }
                }
                "showPickerView" -> MainThreadUtils.postDelayed(500L) {
                    PickerHelper.showPicker(context, params, callbackHandler, this)
                }
                "showDatePickerView" -> MainThreadUtils.postDelayed(500L) {
                    val mode = JSONObject(params ?: "{}").optString("mode")
                    when (mode) {
                        "time" -> PickerHelper.showTimePicker(context, params, callbackHandler, this)
                        "date" -> PickerHelper.showDatePicker(activity, params, callbackHandler, this)
                        else -> invokeCallbackHandler(callbackHandler, apiFailString("showDatePickerView"))
                    }
                }
                "updateMultiPickerView" -> PickerHelper.updateMultiPicker(context, params, callbackHandler, this)
                "getRegionData" -> {
                    // The data field always comes from the first value. type is added only when
                    // the second value is non-empty.
                    val regionData = PickerHelper.getRegionData(context, params)
                    val json = apiOk("getRegionData")
                    json.put("data", regionData.first)
                    if (regionData.second.isNotEmpty()) {
                        json.put("type", regionData.second)
                    }
                    invokeCallbackHandler(callbackHandler, json.toString())
                }
                "insertCamera" -> {
                    val manager = PlayerWindowManager
                    // If a live pusher is in picture-in-picture mode, that mode is closed and
                    // camera insertion waits 800 ms. Otherwise the camera is inserted at once.
                    if (manager.livePusherInPipMode != null) {
                        manager.closeLivePusherPipMode(host)
                        postDelayed({
                            cameraLayout.insertCamera(params, callbackHandler)
                        }, 800L)
                    } else {
                        cameraLayout.insertCamera(params, callbackHandler)
                    }
                }
                "updateCamera" -> {
                    if (embeddedManager.isEmbedRenderingEnabled()) {
                        cameraCommander.updateCamera(params, callbackHandler)
                    } else {
                        cameraLayout.updateCamera(params, callbackHandler)
                    }
                }
                "insertCanvas" -> canvasLayout.insertCanvas(params, callbackHandler)
                "updateCanvas" -> canvasLayout.updateCanvas(params, callbackHandler)
                "removeCanvas" -> canvasLayout.removeCanvas(params, callbackHandler)
                "insertVideoPlayer" -> withVideoPlayerContainer {
                    it.insertVideoPlayer(params, callbackHandler)
                }
                "updateVideoPlayer" -> withVideoPlayerContainer {
                    it.updateVideoPlayer(params, callbackHandler)
                }
                "operateVideoPlayer" -> withVideoPlayerContainer {
                    it.operateVideoPlayer(params, callbackHandler)
                }
                "removeVideoPlayer" -> withVideoPlayerContainer {
                    it.removeVideoPlayer(params, callbackHandler)
                }
                "insertImageView" -> viewLayoutManager.insertImageView(params, callbackHandler)
                "updateImageView" -> viewLayoutManager.updateImageView(params, callbackHandler)
                "removeImageView" -> viewLayoutManager.removeImageView(params, callbackHandler)
                "insertTextView" -> viewLayoutManager.insertTextView(params, callbackHandler)
                "updateTextView" -> viewLayoutManager.updateTextView(params, callbackHandler)
                "removeTextView" -> viewLayoutManager.removeTextView(params, callbackHandler)
                "insertScrollView" -> viewLayoutManager.insertScrollView(params, callbackHandler)
                "updateScrollView" -> viewLayoutManager.updateScrollView(params, callbackHandler)
                "removeScrollView" -> viewLayoutManager.removeScrollView(params, callbackHandler)
                "animateCoverView" -> viewLayoutManager.animateCover(params, callbackHandler)
                "pageContainerState" -> {
                    // A missing "show" reads as false through optBoolean, which marks the
                    // container closed.
                    isPageContainerOpen = Event(event, params, callbackHandler).param.optBoolean("show")
                }
                "addPerformance" -> {
                    val e = Event(event, params, callbackHandler)
                    val param = e.param
                    // No callback handler is passed, so the page receives no reply for
                    // addPerformance.
                    AddPerformanceApi(host).invoke("addPerformance", param, null)
                }
                "elementClick" -> {
                    val param = Event(event, params, callbackHandler).param
                    // Missing fields read as 0 or empty strings through optLong and optString.
                    val timestamp = param.optLong("timestamp")
                    val latestScene = param.optString("latestScene")
                    val elementId = param.optString("elementId")
                    val elementName = param.optString("elementName")
                    val elementContent = param.optString("elementContent")
                    val elementType = param.optString("elementType")
                    recordElementClick(timestamp, latestScene, elementId, elementName, elementContent, elementType)
                }
                "updateInput" -> textEditorManager.updateInput(params, callbackHandler)
                "removeNativeInput" -> textEditorManager.removeNativeInput(params, callbackHandler)
                "updateNativeInput" -> textEditorManager.updateNativeInput(params, callbackHandler)
                "showKeyboard" -> textEditorManager.showKeyboard(params, callbackHandler)
                "hideKeyboard" -> textEditorManager.hideKeyboard()
                "textarea_showKeyboard" -> textEditorManager.showTextAreaKeyboard(params, callbackHandler)
                "textarea_updateInput" -> textEditorManager.updateTextAreaInput(params, callbackHandler)
                "removeNativeTextArea" -> textEditorManager.removeNativeTextArea(params, callbackHandler)
                "updateNativeTextArea" -> textEditorManager.updateNativeTextArea(params, callbackHandler)
                "setPageOrientation" -> applyPageOrientation(params, callbackHandler)
                "insertNativeMap", "updateNativeMap", "updateNativeMapMarkers", "removeNativeMap" -> {
                    mapLayout?.handle(event, params, callbackHandler)
                }
                "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio",
                "insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo" -> {
                    webRtcView?.handle(event, params, callbackHandler)
                }
                "insertHTMLWebView" -> {
                    val param = Event(event, params, callbackHandler).param
                    var src = param.optString("src")
                    // An encoded src is URL-decoded before loading.
                    if (src.isUrlEncoded()) {
                        src = URLDecoder.decode(src)
                    }
                    val header = param.optString("header", "")
                    var headers: HashMap<String, String>? = null
                    // A non-empty header is parsed as a JSON object and copied into a string map.
                    // Malformed JSON replies with an error and returns from onNativeEvent.
                    if (header.hasContent()) {
                        headers = HashMap()
                        val headerJson = try {
                            JSONObject(header)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            return invokeCallbackHandler(callbackHandler, JSONObject().put("errMsg", "insertHTMLWebView: faile " + e.message).toString())
                        }
                        val keys = headerJson.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            headers[key] = headerJson.optString(key)
                        }
                    }
                    HtmlWebLayoutHelper.prepare(activity, host)
                    try {
                        // On a successful load, pull-down refresh is turned off and the service
                        // bridge receives the original params. No callback is invoked here on
                        // success.
                        htmlWebLayout.loadUrl(src, headers)
                        disablePullDownRefresh()
                        sendToServiceBridge("insertHTMLWebView", params)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        val json = JSONObject()
                        json.put("errMsg", "insertHTMLWebView: faile " + e.message)
                        invokeCallbackHandler(callbackHandler, json.toString())
                    }
                }
                "updateHTMLWebView" -> {
                    val param = Event(event, params, callbackHandler).param
                    var src = param.optString("src")
                    if (src.isUrlEncoded()) {
                        src = URLDecoder.decode(src)
                    }
                    val header = param.optString("header", "")
                    var headers: HashMap<String, String>? = null
                    if (header.hasContent()) {
                        headers = HashMap()
                        val headerJson = try {
                            JSONObject(header)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            return invokeCallbackHandler(callbackHandler, JSONObject().put("errMsg", "insertHTMLWebView: faile " + e.message).toString())
                        }
                        val keys = headerJson.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            headers[key] = headerJson.optString(key)
                        }
                    }
                    // Same loading steps as insertHTMLWebView, without turning off refresh or
                    // notifying the service.
                    HtmlWebLayoutHelper.prepare(activity, host)
                    try {
                        htmlWebLayout.loadUrl(src, headers)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        val json = JSONObject()
                        json.put("errMsg", "insertHTMLWebView: faile " + e.message)
                        invokeCallbackHandler(callbackHandler, json.toString())
                    }
                }
                "removeHTMLWebView" -> {
                    // Loads a blank page and hides the layout. Pull-down refresh stays as it was.
                    htmlWebLayout.loadUrl("about:blank")
                    htmlWebLayout.visibility = View.GONE
                }
            }
        }
        callback.onNativeEvent(this, event, params, callbackHandler)
    }

    // showHtmlWebLayout and hideHtmlWebLayout only call the helper while the HTML web layout is
    // visible.
    fun showHtmlWebLayout() {
        if (isHtmlWebLayoutVisible()) {
            HtmlWebLayoutHelper.show(activity, host)
        }
    }

    fun hideHtmlWebLayout() {
        if (isHtmlWebLayoutVisible()) {
            HtmlWebLayoutHelper.hide(activity, host)
        }
    }

    fun reloadPage() {
        // Reloads with the current openType. When packages are ready this goes through
        // injectPageHtml, which returns at once if the page was already injected.
        loadContent(openType)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setHoldKeyboard(hold: Boolean?) {
        pageWebView.setHoldKeyboard(hold)
    }

    fun clearHoldKeyboard() {
        // null passed to the web view is how the hold setting is cleared.
        setHoldKeyboard(null)
    }

    // Injects the page's HTML into document.head once three conditions hold: packages are ready,
    // the page has not been injected, and the web view is ready. It then marks the page injected,
    // clears the error, sets navigationReady and sends any held route event.
    private fun injectPageHtml() {
        if (!isPackageReady()) {
            FLog.d(TAG, "injectPageHtml $path false")
            return
        }

        if (isPageHtmlInjected) {
            FLog.d(TAG, "injectPageHtml $path isPageHtmlInjected=true")
            return
        }

        if (!pageWebView.isViewReady()) {
            FLog.d(TAG, "injectPageHtml $path isViewReady=${pageWebView.isViewReady()}")
            return
        }

        val filesDir = sourceDir
        val curPath = this.path.toHtmlPath()
        val content: String
        if (PackageArchive.isArchived(appConfig.appId)) {
            val bytes = ArchiveFileUtils.readFile(host, curPath, filesDir.absolutePath)
            if (bytes != null) {
                // The HTML is wrapped in a JSON object, so quotes and newlines in it are escaped
                // and form a valid JS argument to window.injectHtml.
                content = "javascript:window.injectHtml(document.head, " +
                        JSONObject().put("content", String(bytes, Charsets.UTF_8)) +
                        ")"
                FLog.d(TAG, "injectPageHtml $curPath $content")
            } else {
                content = ""
            }
        } else {
            val contentFile = File(filesDir, curPath)
            if (!contentFile.exists()) {
                // A missing loose file returns before marking the page injected, so a later call
                // can try again.
                return
            }
            content = "javascript:window.injectHtml(document.head, " +
                    JSONObject().put("content", contentFile.readText()) +
                    ")"
            FLog.d(TAG, "injectPageHtml $curPath $content")
        }
        pageWebView.loadJavaScript(content)
        isPageHtmlInjected = true
        hideErrorView()
        navigationReady = true
        sendPendingRouteEvent()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The page web view is destroyed first. pageonunload is then sent to the HTML web view
        // before that one is destroyed, because it can no longer receive messages afterwards.
        pageWebView.tag = null
        pageWebView.destroy()

        val htmlWebView = htmlWebLayout.webView
        sendToWebView("pageonunload", "{}")

        htmlWebView.tag = null
        htmlWebView.destroy()

        toastView.clearCallbacks()
        // Keyboard accessory and text editor resources are released with the view.
        keyboardAccessoryManager.onDestroy()
        textEditorManager.onDestroy()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posts onResizeRunnable after delay, but only when this is host's current page, the
        // window has focus and no resize is already waiting. do/while(false) serves as a block
        // that break can leave.
        val scheduleResize: (delay: Long) -> Unit = { delay ->
            do {
                if (host.currentPage()?.pageCore != this@PageCore) {
                    break
                }
                if (!hasWindowFocus()) {
                    break
                }
                if (resizePending) {
                    break
                }
                resizePending = true
                postDelayed(onResizeRunnable, delay)
            } while (false)
        }
        // Once the DOM is loaded and the page shown, a size change is reported after 100 ms.
        if (pageWebView.isDomContentLoaded() && pageShown) {
            scheduleResize(100L)
            return
        }
        // Before that, the new size becomes the baseline. If the DOM has not loaded yet, a
        // one-shot listener schedules a resize as soon as it loads and then removes itself.
        lastSizeForOnResize[0] = width
        lastSizeForOnResize[1] = height
        if (!pageWebView.isDomContentLoaded()) {
            pageWebView.setOnDomListener(object : PageWebView.OnDomListener {
                override fun onDomContentLoaded() {
                    scheduleResize(0L)
                    pageWebView.setOnDomListener(null)
                }
            })
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Regaining window focus checks whether the size changed while focus was away.
        if (hasWindowFocus) {
            onPageResizeCheck()
        }
    }

    private fun onPageResizeCheck() {
        // check page size only after the page is shown and its DOM content is loaded
        if (!pageWebView.isDomContentLoaded() || !pageShown || lastSizeForOnResize[0] == null) {
            return
        }
        val lastW = lastSizeForOnResize[0]
        if (lastW != null && width == lastW) {
            val lastH = lastSizeForOnResize[1]
            if (lastH != null && height == lastH) {
                return
            }
        }
        // A changed size is reported at once rather than posted, unless a post is already waiting.
        // For example, a baseline of 1080x1920 and a current size of 1920x1080 sends onResize now.
        if (!resizePending) {
            onResizeRunnable.run()
        }
    }

    companion object {
        private const val TAG = "PageCore"
    }

    // Receives every native event and web message after PageCore's own handling.
    interface PageCallback {
        fun onNativeEvent(pageCore: PageCore, event: String?, params: String?, callbackHandler: String?)
        fun onWebMessage(pageCore: PageCore, event: String?, params: String?, callbackHandler: String?)
    }
}
