/*
 * Drives the applet's home activity on top of Host, forwarding lifecycle events to FinAppEnv and
 * attaching the navigation bar, tab bar, main page view, game view and capsule. Close and restart
 * either finish the activity or move its task to the back, replaying animation ids fetched over
 * AIDL, which only fullscreen hosts keep in transitionAnims. Resuming a launch polls the applet
 * loader through a main-looper Handler every 20 ms until loading ends. cleanupDone then makes
 * onLaunchFinished run at most once. onCreateHost must run first so the handler exists before
 * resumeLaunch or cancelPendingFinish is used.
 */
package com.syvonix.lib.applet.main.host

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.support.annotation.Keep
import android.support.v4.app.ActivityOptionsCompat
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager
import com.syvonix.lib.applet.main.NavigationBar
import com.syvonix.lib.applet.main.event.FinAppletApiEvent
import com.syvonix.lib.applet.main.event.FinAppletApiEventHandler
import com.syvonix.lib.applet.main.part.MainPart
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addFlagsIf
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.UsingType
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.service.GameService
import com.syvonix.lib.applet.utils.getAppName
import com.syvonix.lib.applet.utils.hideSoftInput

class AppHost(
        override val activity: FinAppHomeActivity,
        finAppInfo: FinAppInfo,
        fullscreen: Boolean,
        translucent: Boolean,
        pagePaths: List<String>,
        error: Error
) : Host(activity, finAppInfo, fullscreen, translucent, pagePaths, error) {

    /**
     * Holds the four animation resource ids under keys toFrontEnterAnim, toFrontExitAnim,
     * toBackEnterAnim and toBackExitAnim; null means the system default, and every reader falls
     * back to 0 for a missing key.
     */
    private var transitionAnims: Map<String, Int>? = null

    /**
     * initHandler runs here, before anything can call resumeLaunch; if the handler were still
     * null, finishIfReady's delayed retry would be silently dropped and the launch would never be
     * finished.
     */
    override fun onCreateHost() {
        super.onCreateHost()
        FinAppEnv.onActivityCreate(appId, activity)
        initHandler()
        applyFloatWindowConfig()
        invokeAidlServerApi("getActivityTransitionAnim") { serverApi ->
            if (isFullscreen) {
                // Stored only for fullscreen hosts, and each of the four values must be present as
                // an Int for the casts to succeed; when the server returns null the field keeps
                // its previous value.
                serverApi.getActivityTransitionAnim()?.let { data ->
                    transitionAnims = mapOf("toFrontEnterAnim" to data["toFrontEnterAnim"] as Int,
                            "toFrontExitAnim" to data["toFrontExitAnim"] as Int,
                            "toBackEnterAnim" to data["toBackEnterAnim"] as Int,
                            "toBackExitAnim" to data["toBackExitAnim"] as Int)
                }

            }
            null
        }
    }

    @Keep
    fun cancelUsing(type: Int, needCancelAll: Boolean = false) {
        capsuleView.cancelUsing(type, needCancelAll)
    }

    @Keep
    fun cancelUsing(type: Int) = cancelUsing(type, false)

    fun handleNewIntent(intent: Intent, singleTask: Boolean) {
        FLog.d(TAG, "onNewIntent")
        // A launch state that needs recreating wins over everything else: the whole activity is
        // rebuilt and the new intent is not parsed here.
        if (getAppletLoader().getLaunchState().needsRecreate()) {
            activity.recreate()
        } else {
            // Only non-singleTask launches carry new app info to merge; a parse or merge failure
            // is logged and swallowed, so the loader still receives the intent below.
            if (!singleTask) {
                try {
                    val finAppInfoJson = intent.getStringExtra("EXTRA_FIN_APP_INFO")
                    if (finAppInfoJson != null && !finAppInfoJson.isBlank()) {
                        val newFinAppInfo = gSon.fromJson(finAppInfoJson, FinAppInfo::class.java)
                        finAppInfo = getAppletLoader().mergeAppInfo(newFinAppInfo)
                        // If the service process is no longer alive, merged info alone is not
                        // enough, so the activity is rebuilt and the return skips the loader call
                        // and the animation refresh.
                        if (!isServiceAlive()) {
                            activity.recreate()
                            return
                        }
                        getAppletLoader().getLaunchState().reset()
                    }
                } catch (e: Exception) {
                    FLog.e(TAG, "onNewIntent error", e)
                    e.printStackTrace()
                }
            }

            getAppletLoader().onNewIntent(intent)

            // Unlike onCreateHost, a fullscreen host clears transitionAnims when the server
            // returns no data, because the let then yields null and the elvis lambda runs;
            // non-fullscreen hosts keep the old value.
            invokeAidlServerApi("getActivityTransitionAnim") { serverApi ->
                if (isFullscreen) {
                    serverApi.getActivityTransitionAnim()?.let { data ->
                        transitionAnims = mapOf("toFrontEnterAnim" to data["toFrontEnterAnim"] as Int,
                                "toFrontExitAnim" to data["toFrontExitAnim"] as Int,
                                "toBackEnterAnim" to data["toBackEnterAnim"] as Int,
                                "toBackExitAnim" to data["toBackExitAnim"] as Int)
                    } ?: {
                        transitionAnims = null
                    }()
                }
                null
            }
        }
    }

    /**
     * Fullscreen hosts end the activity and apply the back animation after finish, which is when
     * overridePendingTransition takes effect; other hosts only send the task to the back, so the
     * activity and its state survive.
     */
    override fun closeHost(noAnim: Boolean) {
        if (isFullscreen) {
            clearOnCompleteCallback()
            activity.finish()
            transitionAnims?.let {
                activity.overridePendingTransition(it["toBackEnterAnim"] ?: 0, it["toBackExitAnim"] ?: 0)
            }
        } else {
            moveToBackground(noAnim)
            clearOnCompleteCallback()
        }
    }

    /**
     * A call for another applet is ignored; keepApplet false finishes the activity at once, while
     * true waits for the loader before removing the loading view.
     */
    fun resumeLaunch(appId: String, keepApplet: Boolean) {
        if (appId == finAppInfo.appId) {
            if (!keepApplet) {
                activity.finish()
            } else {
                finishIfReady()
            }
        } else {
            FLog.d(TAG, "appId does not match, resumeLaunch is not executed")
        }
    }

    private fun notifyUsing(type: Int, usingType: UsingType) {
        capsuleView.notifyUsing(type, usingType)
    }

    /**
     * Offline store configs record nothing. Each field prefers the local FinAppInfo value and
     * falls back to the remote applet info; for sequence, -1 means unknown, so local -1 with
     * remote 7 records 7, and -1 when neither is known. Any exception is printed and the open
     * event is dropped.
     */
    private fun reportAppOpenEvent(finAppInfo: FinAppInfo) {
        try {
            if (finAppInfo.finStoreConfig.isOffline()) return
            val remoteAppInfo = FinAppClient.appletApiManager.getAppletInfo(finAppInfo.appId)
            eventRecorder.recordAppletStart(
                    finAppInfo.appId.nullToEmpty(),
                    finAppInfo.appVersion.orDefault(remoteAppInfo?.appVersion.nullToEmpty()),
                    finAppInfo.sequence.let { if (it == -1) remoteAppInfo?.sequence ?: -1 else it },
                    finAppInfo.isGrayVersion,
                    finAppInfo.frameworkVersion.orDefault(remoteAppInfo?.frameworkVersion.nullToEmpty()),
                    finAppInfo.groupId.orDefault(remoteAppInfo?.groupId.nullToEmpty()),
                    finAppInfo.finStoreConfig.apiServer,
                    System.currentTimeMillis(),
                    finAppInfo.from
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Polls instead of blocking: if the loader finishes after about 50 ms, roughly three checks
     * run 20 ms apart before finishAndCleanup; cancelPendingFinish stops the loop.
     */
    private fun finishIfReady() {
        if (getAppletLoader().isLoaded()) {
            finishAndCleanup()
        } else {
            // Not loaded yet: check again shortly
            handler?.sendEmptyMessageDelayed(MSG_RESUME_LAUNCH, 20)
        }
    }

    private fun finishAndCleanup() {
        // The loading layout is removed only when it is shown and the page is ready; the removal
        // is posted to the UI thread because this can be reached from other threads.
        if (getAppletLoader().isLoadingShown() && getAppletLoader().getLaunchState().isPageReady()) {
            activity.runOnUiThread { getRootLayout().removeView(getLoadingLayout()) }
        }
        // cleanupDone makes onLaunchFinished fire once per host, even when resumeLaunch is called
        // repeatedly; later calls can still remove the loading layout.
        if (!cleanupDone) {
            getAppletLoader().getLaunchState().onLaunchFinished()
        }
        cleanupDone = true
    }

    private fun initHandler() {
        // Bound to the main looper, so finishIfReady retries always run on the UI thread whichever
        // thread started them.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == MSG_RESUME_LAUNCH) {
                    finishIfReady()
                }
            }
        }
    }

    /**
     * Relaunches to the configured root path. The event handler waits for a signal when the page
     * manager accepted the relaunch and moves on to the next event otherwise; when the completion
     * callback reports false, handleReLaunch is called directly.
     */
    fun relaunchApplet() {
        val defaultHomePage = appConfig.rootPath
        invokeApiEvent(FinAppletApiEvent("reLaunch", defaultHomePage, false, true, object : FinAppletApiEventHandler {
            override fun handle(finAppletApiEvent: FinAppletApiEvent): FinAppletApiEventHandler.Result {
                return if (getPageManager()?.handleReLaunch() == true) {
                    FinAppletApiEventHandler.Result.WAIT_FOR_SIGNAL
                } else {
                    FinAppletApiEventHandler.Result.HANDLE_NEXT_EVENT
                }
            }
        })) {
            if (!it) {
                getPageManager()?.handleReLaunch()
            }
        }
    }

    fun cancelPendingFinish() {
        handler?.removeMessages(MSG_RESUME_LAUNCH)
    }

    fun onNavigationCloseClicked() {
        // The host is closed before the server is told, so a failing remote call, which is only
        // printed, cannot keep the window open.
        closeHost()
        invokeAidlServerApi("onNavigationBarCloseButtonClicked") { serverApi ->
            try {
                serverApi.onNavigationBarCloseButtonClicked(appId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
    }

    val navigationBarOrNull
        get() = navigationBar

    fun isCleanupDone() = cleanupDone

    /**
     * Set by finishAndCleanup and never reset, so it tells callers the launch has already been
     * finished.
     */
    private var cleanupDone: Boolean = false
    private var navigationBar: NavigationBar? = null

    fun initNavigationBar() {
        // The navigation bar view is added to fill the whole content layout.
        navigationBar = NavigationBar(this).also {
            getContentLayout().addView(it.getView(), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    fun initTabBar() {
        // The tab bar waits for AppConfig initialization; its height is TabBar.HEIGHT_DP times the
        // screen density, truncated, so density 2.0 doubles it. It is registered as a page
        // listener and synced with the page already shown.
        appConfig.addOnInitializeCallback(object : AppConfig.InitializeCallback {
            override fun onInitialize(config: AppConfig) {
                tabBar = TabBar(activity, appConfig) { getPageManager()?.route(it, "switchTab") }
                getContentLayout().addView(tabBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        (TabBar.HEIGHT_DP * activity.resources.displayMetrics.density).toInt(), Gravity.BOTTOM))
                getPageManager()?.run {
                    addListener(tabBar)
                    getCurrentPage()?.let { tabBar.onPageShown(it) }
                }
            }
        })
    }

    /**
     * Assigned only inside the initialization callback above, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tabBar: TabBar

    /**
     * True only when uiConfig exists and explicitly hides the button; a null uiConfig gives false.
     */
    fun isTransitionCloseHidden() = finAppConfig.uiConfig?.isHideTransitionCloseButton() == true

    fun refreshPageView() {
        pageView?.refresh()
    }

    fun onCloseButtonClick() {
        // A registered capsule handler takes the click; the default close path runs when
        // capsuleHandler is null or its call yields null.
        FinAppProcessClient.capsuleHandler?.onCloseButtonClick(activity, appId, CapsuleHandler.CloseButtonClickHandler(this)) ?: onNavigationCloseClicked()
    }

    var pageView: MainPart? = null
        private set

    fun updateTaskDescription() {
        // Fullscreen hosts share their task with others, so only a separate task gets the applet's
        // own title and icon.
        if (isFullscreen) return
        val taskDescriptionSetter = { appTitle: String, icon: Bitmap? ->
            activity.setTaskDescription(ActivityManager.TaskDescription(appTitle, icon))
        }
        val appTitle = finAppInfo.appTitle.orDefault {
            getAppName(activity).nullToEmpty()
        }
        // The title is set at once without an icon and set again on the UI thread once the avatar
        // loads; a failed load leaves the icon-less description, and a missing title falls back to
        // the app name.
        taskDescriptionSetter(appTitle, null)
        ImageLoader.get(activity).load(finAppInfo.appAvatar, object : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) {
                activity.runOnUiThread {
                    taskDescriptionSetter(appTitle, r)
                }
            }

            override fun onLoadFailure() {}
        })

    }

    /**
     * Restarts by finishing and relaunching with the same intent. A non-empty pagePath rewrites
     * EXTRA_FIN_APP_INFO only when applyStartParams returns something, a new session id replaces
     * the old one, and CLEAR_TASK is added only for non-fullscreen hosts. No transition plays, and
     * the open event is recorded with the current finAppInfo.
     */
    override fun restartApplet(newSessionId: String?, pagePath: String?, query: String?) {
        FLog.d(TAG, "restartApplet newSessionId:$newSessionId pagePath:$pagePath query:$query")
        activity.finish()
        val intent = activity.intent
        if (pagePath.isNotNullOrEmpty()) {
            applyStartParams(intent.getStringExtra("EXTRA_FIN_APP_INFO"), pagePath, query)?.let {
                intent.putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(it))
            }
        }

        newSessionId?.let { intent.putExtra("sessionId", it) }
        activity.startActivity(intent.addFlagsIf(Intent.FLAG_ACTIVITY_CLEAR_TASK) { !isFullscreen })
        activity.overridePendingTransition(0, 0)

        reportAppOpenEvent(finAppInfo)
    }

    fun applyFloatWindowConfig() {
        // In float mode the root layout is placed by its start and top margins and given a fixed
        // size, which requires its layout params to be MarginLayoutParams.
        finAppConfig.uiConfig.floatWindowConfig?.let { floatWindowConfig ->
            if (floatWindowConfig.floatMode) {
                (getRootLayout().layoutParams as ViewGroup.MarginLayoutParams).let { layoutParams ->
                    layoutParams.marginStart = floatWindowConfig.x
                    layoutParams.topMargin = floatWindowConfig.y
                    layoutParams.width = floatWindowConfig.width
                    layoutParams.height = floatWindowConfig.height
                    getRootLayout().layoutParams = layoutParams
                    getRootLayout().postInvalidate()
                    // Posted so the script runs after the resized layout is applied, letting the
                    // current page's web view react to its new size through an orientationchange
                    // event.
                    getRootLayout().post {
                        getPageManager()?.getCurrentPage()?.pageCore?.pageWebView?.let {
                            it.loadJavaScript("window.dispatchEvent(new Event('orientationchange'))")
                        }
                    }
                }
            }
        }
    }

    override fun capturePicture(reloadSubPage: Boolean, onGet: (Bitmap?) -> Unit) {
        // Offline web pages are captured from the page view at once, giving null when none exists;
        // games go through GameManager; every other applet uses the Host capture.
        if (finAppInfo.isOfflineWeb) {
            onGet(pageView?.capturePicture(reloadSubPage))
        } else if (finAppInfo.isGame) {
            GameManager.getInstance(activity).capturePicture(reloadSubPage, onGet)
        } else {
            super.capturePicture(reloadSubPage, onGet)
        }
    }

    override fun moveTaskToFront() {
        FLog.d(TAG, "moveTaskToFront")
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        activityManager?.apply {
            // The custom front animations are used only when transitionAnims is known; otherwise a
            // null options bundle gives the default transition.
            val compatOptions = transitionAnims?.let {
                ActivityOptionsCompat.makeCustomAnimation(activity, it["toFrontEnterAnim"] ?: 0, it["toFrontExitAnim"] ?: 0).toBundle()
            }
            moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION, compatOptions)
        }
    }

    @Keep
    fun notifyUsingLocation(type: Int) {
        notifyUsing(type, UsingType.LOCATION)
    }

    @Keep
    fun notifyUsingRecord(type: Int) {
        notifyUsing(type, UsingType.RECORD)
    }

    override fun onDestroy() {
        // The page view is destroyed after the Host teardown, and FinAppEnv learns of the
        // destruction last.
        super.onDestroy()
        pageView?.destroy()
        FinAppEnv.onActivityDestroy(appId, activity)
    }

    override fun onResume() {
        super.onResume()
        FinAppEnv.onActivityResume(appId, activity)
    }

    fun initPageView(apiManager: ApisManager) {
        val mainPart = MainPart(
                this, apiManager
        ).also {
            // The main part is attached at full size before load() is called on it, so loading
            // begins with the view already in the hierarchy.
            getContentLayout().addView(it.getView(), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply { it.load() }
        }
        pageView = mainPart
    }

    fun initServices(service: GameService, apiManager: ApisManager) {
        // The game manager must be set up with the service and API manager before it is attached
        // to the content layout.
        gameManager.setup(service, apiManager)
        gameManager.attachTo(getContentLayout())
    }

    private fun moveToBackground(noAnim: Boolean): Boolean {
        // The keyboard is hidden before the task moves back, so it does not stay open over the
        // next app; noAnim suppresses any transition, otherwise the back animations apply when
        // known.
        hideSoftInput(activity)
        val moveToBack = activity.moveTaskToBack(true)
        if (noAnim) {
            activity.overridePendingTransition(0, 0)
        } else {
            transitionAnims?.let {
                activity.overridePendingTransition(it["toBackEnterAnim"] ?: 0, it["toBackExitAnim"] ?: 0)
            }
        }
        return moveToBack
    }

    /**
     * Looked up on first use, so the root layout must already contain the view with id
     * capsuleView.
     */
    val capsuleView: CapsuleView by lazy { getRootLayout().findViewById<CapsuleView>(R.id.capsuleView) }
    private val gameManager: GameManager by lazy { GameManager.getInstance(activity) }

    private var handler: Handler? = null

    companion object {
        private const val TAG = "AppHost"
        /**
         * Message id used only by this host's handler; cancelPendingFinish removes pending retries
         * by this id.
         */
        private const val MSG_RESUME_LAUNCH = 24576
    }

}
