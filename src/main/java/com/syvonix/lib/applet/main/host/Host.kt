/*
 * Subclasses supply closing and restarting. onCreateHost must run first, since finContext and
 * appService are lateinit and throw until it does. The page manager is set from outside, so page
 * lookups, the current page and bridge calls to pages quietly do nothing while it is null. The
 * service JS bridge, scripts and app events go to appService. Results, process records and the
 * pending event completion are plain fields held only by this host.
 */
package com.syvonix.lib.applet.main.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.config.RuntimeConfig
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.event.FinAppletApiEvent
import com.syvonix.lib.applet.main.event.FinAppletApiEventHandler
import com.syvonix.lib.applet.main.launch.AppletLoader
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.Page
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.KeyboardHeightProvider

/**
 * One applet inside an activity: owns its context, config, loader, pages and service.
 */
abstract class Host(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    fullscreen: Boolean,
    translucent: Boolean,
    pagePaths: List<String>?,
    error: Error?
) : HostBase(activity, finAppInfo, fullscreen, translucent, pagePaths, error) {

    /**
     * Answered at once by requestAppConfig with the config this host already holds.
     */
    interface AppConfigListener {
        fun onAppConfig(appConfig: AppConfig)
    }

    private lateinit var finContext: FinContext

    lateinit var appService: AppService
        private set

    /**
     * Lazy, so the loader is built with this host on the first getAppletLoader call.
     */
    private val loader by lazy { AppletLoader(this) }

    private var pageManager: PageManager? = null

    /**
     * Holds one completion at a time; a second waiting event replaces the first.
     */
    private var onCompleteCallback: ((Boolean) -> Unit)? = null

    /**
     * The last process record passed in, replaced by each runWithFinAppProcess or
     * updateFinAppProcess call.
     */
    private var finAppProcess: FinAppProcess? = null

    /**
     * The last value given to onAppResult; fetchResult hands it out and returns null until then.
     */
    private var appResult: String? = null

    private val keyboardHeightProvider by lazy { KeyboardHeightProvider(activity) }

    private val appletComponents by lazy { AppletComponents() }

    /**
     * Created at construction for this applet id; appConfigOrNull returns null until the config
     * reports itself initialized.
     */
    override val appConfig: AppConfig = AppConfig(finAppInfo.appId)

    override val appConfigOrNull: AppConfig?
        get() = appConfig.takeIf { it.isInitialized }

    /**
     * A config in the launching intent's finAppConfig extra wins over the process-wide FinAppEnv
     * config; it is read once, on first use.
     */
    override val finAppConfig: FinAppConfig by lazy {
        activity.intent.getStringExtra("finAppConfig")?.let { gSon.fromJson(it, FinAppConfig::class.java) }
            ?: FinAppEnv.finAppConfig
    }

    internal fun finContext() = finContext

    open fun onCreateHost() {
        // The context is created before the service, and its init runs straight after
        // construction.
        finContext = FinContext(this).apply { init() }
        appService = AppService(activity, this)
    }

    abstract fun closeHost(noAnim: Boolean = false)

    abstract fun restartApplet(newSessionId: String?, pagePath: String?, query: String?)

    fun getAppletLoader() = loader

    /**
     * False until onCreateHost has run.
     */
    fun isServiceAlive() = ::appService.isInitialized

    /**
     * These views are looked up in the activity's layout on first use, so they must be read after
     * setContentView; the results are then kept.
     */
    private val rootView by lazy { activity.findViewById<ViewGroup>(R.id.fin_applet_root) }

    private val contentView by lazy { activity.findViewById<ViewGroup>(R.id.fin_applet_content) }

    private val loadingView by lazy { activity.findViewById<View>(R.id.fin_applet_loading) }

    fun getRootLayout(): ViewGroup = rootView

    fun getContentLayout(): ViewGroup = contentView

    fun getLoadingLayout(): View = loadingView

    /**
     * Null when the loading view does not implement IFinAppletLoadingPage.
     */
    fun getLoadingPage() = getLoadingLayout() as? IFinAppletLoadingPage

    fun getHostView(): View = getRootLayout()

    fun getPageManager() = pageManager

    fun setPageManager(pageManager: PageManager) {
        this.pageManager = pageManager
    }

    fun currentPage(): Page? = pageManager?.getCurrentPage()

    fun pageContainer() = pageManager

    fun nativeViewClassNames() = finAppConfig.nativeViewClassNames

    private val runtimeConfig = RuntimeConfig()

    fun getRuntimeConfig() = runtimeConfig

    /**
     * Returns the service as an untyped object.
     */
    fun getJSEngine(): Any = appService

    fun storeConfig(): FinStoreConfig = finAppInfo.finStoreConfig

    fun screenOrientation() = screenOrientation(activity)

    fun keyboardHeightProvider() = keyboardHeightProvider

    fun appletComponents() = appletComponents

    /**
     * Runs block only if a page with this web view id exists; otherwise nothing happens.
     */
    fun withPage(webViewId: Int, block: Page.() -> Unit) {
        pageManager?.getPage(webViewId)?.block()
    }

    fun withPageCore(webViewId: Int, block: PageCore.() -> Unit) {
        pageManager?.getPage(webViewId)?.pageCore?.block()
    }

    /**
     * Runs an answer of the embedding app's applet handler, on the main thread.
     */
    fun callMainProcess(name: String, block: IAppletHandler.() -> Unit) {
        // Without an applet handler set on FinAppClient, the request is only logged as a warning.
        val handler = FinAppClient.appletHandler ?: return FLog.w(TAG, "no applet handler for $name")
        // The handler always runs on the UI thread: at once when called from it, and posted
        // otherwise.
        activity.runOnUiThread { handler.block() }
    }

    fun requestAppConfig(listener: AppConfigListener) {
        listener.onAppConfig(appConfig)
    }

    /**
     * Returns null for null JSON. Otherwise it fills the start params with the page path and
     * query, both possibly null, creating the params first if they are missing.
     */
    fun applyStartParams(json: String?, pagePath: String?, query: String?): FinAppInfo? {
        val info = json?.let { gSon.fromJson(it, FinAppInfo::class.java) } ?: return null
        info.startParams = (info.startParams ?: FinAppInfo.StartParams()).apply {
            pageURL = pagePath
            launchParams = query
        }
        return info
    }

    /**
     * An event its handler takes waits for a signal; until then its completion is held, and
     * clearOnCompleteCallback drops it. An event the handler passes on completes with false.
     */
    fun invokeApiEvent(event: FinAppletApiEvent, onComplete: (Boolean) -> Unit) {
        when (event.handler.handle(event)) {
            FinAppletApiEventHandler.Result.WAIT_FOR_SIGNAL -> onCompleteCallback = onComplete
            FinAppletApiEventHandler.Result.HANDLE_NEXT_EVENT -> onComplete(false)
        }
    }

    fun clearOnCompleteCallback() {
        onCompleteCallback = null
    }

    fun notifyChanged() {
        FLog.d(TAG, "notifyChanged $appId")
    }

    override fun onServiceReady() {
        FLog.d(TAG, "onServiceReady $appId")
    }

    override fun onBinderDied() {
        FLog.w(TAG, "onBinderDied $appId")
    }

    /**
     * Records the process, then runs block at once on the calling thread.
     */
    override fun runWithFinAppProcess(finAppProcess: FinAppProcess, block: () -> Unit) {
        this.finAppProcess = finAppProcess
        block()
    }

    override fun updateFinAppProcess(finAppProcess: FinAppProcess) {
        this.finAppProcess = finAppProcess
    }

    /**
     * Events go to the service side with no view id, which sendToServiceJSBridge turns into 0.
     */
    override fun onEvent(eventName: String, data: String) {
        sendToServiceJSBridge(eventName, data)
    }

    override fun evaluateScript(script: String, callback: FinSimpleCallback<String>) {
        // Only onSuccess is ever called from here, with whatever the service returns.
        appService.evaluateJavascript(script) { callback.onSuccess(it) }
    }

    override fun fetchResult(callback: ValueCallback<String>) {
        callback.onReceiveValue(appResult)
    }

    override fun onAppResult(name: String, value: String) {
        appResult = value
    }

    override fun sendToServiceJSBridge(name: String?, data: String?, viewId: Int?, callback: ValueCallback<String>?) {
        appService.subscribeHandler(name, data, viewId ?: 0, callback)
    }

    override fun sendToPageJSBridge(name: String?, value: String?, viewId: Int, callback: ValueCallback<String>) {
        // The callback is never called when no page has this viewId or the page manager is unset.
        pageManager?.getPage(viewId)?.pageCore?.pageWebView?.sendToPageJSBridge(name, value, viewId, callback)
    }

    override fun closeApplet(noAnim: Boolean) {
        // closeHost always runs on the UI thread, whatever thread asks.
        activity.runOnUiThread { closeHost(noAnim) }
    }

    override fun capturePicture(reloadSubPage: Boolean, callback: (Bitmap?) -> Unit) {
        // Captures the whole root layout, drawing it into a new ARGB_8888 bitmap of its current
        // size.
        val view = getRootLayout()
        // A root that is not laid out, with zero width or height, gives null, since createBitmap
        // rejects a zero size.
        if (view.width == 0 || view.height == 0) {
            callback(null)
            return
        }
        callback(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) })
    }

    companion object {
        private const val TAG = "Host"
    }
}
