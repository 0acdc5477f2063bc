/*
 * Holds the runtime state of one applet shown by a Host: its start parameters, launch timing,
 * domain and certificate checkers, menu info, and the sub-package and WebView managers. init()
 * must run first, because it starts the cold-launch timer and creates packageManager and
 * performanceManager. setup() then prepares the WebView data directory and creates webViewManager.
 * Launch timing runs from a cold or hot start mark to onAppLaunchEnd(), which closes the
 * "appLaunch" performance trace. Changing appOpenTime or isRunningBackgroundTasks calls
 * host.notifyChanged().
 */
package com.syvonix.lib.applet.main

import android.support.v4.app.FragmentActivity
import android.webkit.URLUtil
import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.api.ApiChecker
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.service.domain.DomainChecker
import com.syvonix.lib.applet.service.domain.DomainCrtChecker
import com.syvonix.lib.applet.service.packages.SubPackageManager
import com.syvonix.lib.applet.service.performance.AppletPerformanceTracker
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max

@Suppress("DEPRECATION")
internal class FinContext(private val host: Host) {

    companion object {
        private const val TAG = "FinContext"
    }

    /**
     * Filled in init() from a deepCopy of finAppInfo.startParams, separately from
     * onAppRouteStartParams, so reassigning one field does not replace the other.
     */
    var startParams: FinAppInfo.StartParams? = null
    var onAppRouteStartParams: FinAppInfo.StartParams? = null
    private val activity: FragmentActivity = host.activity
    lateinit var packageManager: SubPackageManager
    lateinit var webViewManager: WebViewManager
    lateinit var performanceManager: IAppletPerformanceManager
    /**
     * Cleared by each cold or hot launch start and set by onAppLaunchEnd().
     */
    var isAppLaunchDurationRecorded: Boolean = false
    var isRunningBackgroundTasks: Boolean = false
        set(value) {
            field = value
            host.notifyChanged()
        }
    lateinit var apiChecker: ApiChecker
    /**
     * Created eagerly, unlike domainCrtChecker, which setDomainCrts creates on its first call.
     */
    var domainChecker: DomainChecker? = DomainChecker()
    var domainCrtChecker: DomainCrtChecker? = null
    var menuInfoV2: MenuInfo? = null
    var menuInfo: MenuInfo? = null

    /**
     * Timestamps in milliseconds; only the later of the two start times counts toward
     * appLaunchDuration.
     */
    private var appColdLaunchStartTime: Long = 0
    private var appHotLaunchStartTime: Long = 0
    private var appLaunchEndTime: Long = 0

    var appOpenTime: Long = 0
        set(value) {
            FLog.d(TAG, "appOpenTime set $value")
            field = value
            host.notifyChanged()
        }

    /**
     * Volatile so the null check in setWebViewDataDirectorySuffix reads the latest value; it is
     * assigned at most once per instance unless the store name and appId join to a blank string.
     */
    @Volatile
    private var webViewDataDirectorySuffix: String? = null

    val appConfig: AppConfig
        get() = host.appConfig

    val finAppInfo: FinAppInfo
        get() = host.finAppInfo

    val finAppConfig: FinAppConfig
        get() = host.finAppConfig

    val appLaunchDuration: Long
        get() {
            // Takes the latest start mark. For example, cold 1000, hot 5000 and end 5600 give 5600
            // - 5000 = 600.
            val start = max(appColdLaunchStartTime, appHotLaunchStartTime)
            FLog.d(TAG, "getAppLaunchDuration: $appColdLaunchStartTime, $appHotLaunchStartTime, $start")
            return appLaunchEndTime - start
        }

    /**
     * Loads one image URL per call, and each call gets its own retry counter.
     */
    private inner class MenuImageLoader : (String) -> Unit {

        override fun invoke(image: String) {
            loadImage(image)
        }

        private abstract inner class Attempt : () -> Unit {
            override operator fun invoke() {
                load()
            }

            abstract fun load()
        }

        /**
         * Shares the attempts counter with its callback, so retries started from onLoadFailure
         * count against the same limit.
         */
        private inner class ImageLoadAttempt(
                private val image: String,
                private val attempts: Ref.IntRef
        ) : Attempt() {
            override fun load() {
                ImageLoader.get(activity).load(image, ImageLoadCallback())
            }

            private inner class ImageLoadCallback : FileCallback {
                override fun onLoadSuccess(file: File) {
                    FLog.d(TAG, "loadMenuImage onLoadSuccess")
                }

                // Retries the download up to three more times
                override fun onLoadFailure() {
                    FLog.d(TAG, "loadMenuImage onLoadFailure : ${attempts.element}")
                    // The counter starts at 0, so a download that keeps failing runs at most four
                    // times in all: counts 0, 1 and 2 each trigger one more load, and at count 3
                    // it stops.
                    if (attempts.element < 3) {
                        attempts.element++
                        load()
                    }
                }
            }
        }

        fun loadImage(image: String) {
            val attempts = Ref.IntRef()
            ImageLoadAttempt(image, attempts).load()
        }
    }

    val okHttpUtil: OkHttpUtil by lazy {
        OkHttpUtil(host)
    }

    /**
     * A null list is still passed to update().
     */
    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        if (null == domainCrtChecker) {
            domainCrtChecker = DomainCrtChecker()
        }
        domainCrtChecker?.update(domainCrts)
    }

    /**
     * Reads the certificates stored for the app's group and decodes each crt with the SDK core
     * manager. It returns without touching domainCrtChecker when groupId is null or empty.
     */
    fun setDomainCrts() {
        val groupId = host.finAppInfo.groupId
        if (groupId.isNullOrEmpty()) {
            return
        }

        val manager: FinClipSDKCoreManager = SdkCoreHolder.sdkCoreManager()
        val list = StoreDatabase.getInstance(activity.application)
                .getDomainCrtStore(groupId).getListById(groupId)
        // Decoding is applied to the result of deepCopy, not to the entity read from the store.
        setDomainCrts(list?.map {
            // 先解密然后再赋值
            it.deepCopy().apply {
                crt = manager.decodeKey(crt ?: "")
            }
        })
    }

    /**
     * Starts a new AppletPerformanceTracker on each cold launch, timestamped with the same value
     * as appOpenTime.
     */
    private fun onAppColdLaunchStart() {
        setAppColdLaunchStartTime(System.currentTimeMillis())
        isAppLaunchDurationRecorded = false
        performanceManager = AppletPerformanceTracker(host).apply {
            traceEventStart(Performance(
                category = "navigation",
                tag = "appLaunch",
                timestamp = appColdLaunchStartTime
            ))
        }
    }

    private fun setAppColdLaunchStartTime(appOpenTime: Long) {
        this.appOpenTime = appOpenTime
        this.appColdLaunchStartTime = appOpenTime
    }

    /**
     * Keeps the existing performanceManager, so a hot launch's end is reported to the tracker from
     * the last cold launch.
     */
    private fun setAppHotLaunchStartTime(appOpenTime: Long) {
        this.appOpenTime = appOpenTime
        this.appHotLaunchStartTime = appOpenTime
    }

    /**
     * Builds the suffix from storeName followed by appId, or from the current time if that is
     * blank. WebViewUtil.setup runs only when shouldChecked is false.
     */
    private fun setWebViewDataDirectorySuffix(shouldChecked: Boolean) {
        if (webViewDataDirectorySuffix == null) {
            webViewDataDirectorySuffix = finAppInfo.finStoreConfig.storeName + finAppInfo.appId
            if (webViewDataDirectorySuffix.isNullOrBlank()) {
                webViewDataDirectorySuffix = System.currentTimeMillis().toString()
            }
            FLog.d(TAG, "webViewDataDirectorySuffix : $webViewDataDirectorySuffix")
            if (!shouldChecked) {
                WebViewUtil.setup(activity, webViewDataDirectorySuffix, finAppConfig.isDisableTbs)
            }
        }
    }

    /**
     * Order matters: the cold-launch timer starts before anything else, and packageManager is
     * created last.
     */
    fun init() {
        onAppColdLaunchStart()
        val params = finAppInfo.startParams
        startParams = params?.deepCopy()
        onAppRouteStartParams = params?.deepCopy()
        packageManager = SubPackageManager(activity, host)
    }

    fun loadMenuImage(finAppInfo: FinAppInfo, menuInfo: MenuInfo?) {
        val loader = MenuImageLoader()
        // Null items give a null image and are skipped. In dark mode darkImage is used only when
        // it is non-blank; otherwise the item falls back to image.
        menuInfo?.list?.forEach { item ->
            val image = if (ThemeModeUtil.getCurrentThemeMode(activity) == "dark" && !item?.darkImage.isNullOrBlank()) {
                item?.darkImage
            } else {
                item?.image
            }
            var url: String? = image
            if (!url.isNullOrBlank()) {

                // A relative path is appended to apiServer, so "/m/a.png" becomes apiServer +
                // "/m/a.png".
                if (!URLUtil.isNetworkUrl(url)) {
                    url = finAppInfo.finStoreConfig.apiServer + url
                }

                loader.loadImage(url)
            }
        }
    }

    fun onAppHotLaunchStart() {
        setAppHotLaunchStartTime(System.currentTimeMillis())
        isAppLaunchDurationRecorded = false
    }

    /**
     * Always records the end time and the recorded flag, but closes the trace only when
     * checkedResult is true and init() has already created performanceManager.
     */
    fun onAppLaunchEnd(
            checkedResult: Boolean,
            pagePath: String,
            statusCode: Int?
    ) {
        appLaunchEndTime = System.currentTimeMillis()
        isAppLaunchDurationRecorded = true
        if (checkedResult) {
            if (::performanceManager.isInitialized) {
                performanceManager.traceEventEnd(Performance(
                        category = "navigation",
                        tag = "appLaunch",
                        timestamp = appLaunchEndTime,
                        eventPath = AppConfig.getPath(pagePath),
                        statusCode = statusCode,
                        describe = "appLaunch"
                ))
            }
        }
    }

    /**
     * Sets the data-directory suffix before creating WebViewManager, then binds the manager to the
     * current finAppInfo.
     */
    fun setup(shouldChecked: Boolean) {
        setWebViewDataDirectorySuffix(shouldChecked)
        webViewManager = WebViewManager(host)
        webViewManager.bind(finAppInfo)
    }
}
