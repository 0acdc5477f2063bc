/*
 * Watches the applet loading page and the app config for one home activity and offers hook methods
 * for subclasses to override. attachLayout either asks the app host for a config or reuses the
 * stored one; when that config initializes, it is stored and onAppConfigChanged is called.
 * attachLayout also watches the loading page's window attachment. Attaching snapshots the layout
 * visibilities, calls onAppletLoadingStart and starts a global layout listener that reports
 * failures. Detaching calls onAppletLoadingSuccess and removes that listener. The page callbacks
 * and applyOrientation do nothing here.
 */
package com.syvonix.lib.applet.adaptive

import android.view.View
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.Page
import com.syvonix.lib.applet.utils.ThreadUtils

open class MainAdaptive(activity: FinAppHomeActivity) : BaseAdaptive(activity), PageManager.PageListener {

    companion object {
        private const val TAG = "MainAdaptive"
    }

    private var loadingVisibility = View.VISIBLE
    /**
     * Last seen visibility of the failure layout; an error is reported only when it changes to
     * VISIBLE. Example: the snapshot is GONE and the layout then turns VISIBLE, so one report is
     * made and the field becomes VISIBLE. Later passes stay silent until a reattach takes a new
     * snapshot.
     */
    private var failureVisibility = View.VISIBLE

    private var appConfig: AppConfig? = null

    /**
     * Resolved from the activity on first access and reused afterwards.
     */
    val appHost: AppHost by lazy {
        activity.getAppHost()
    }

    // Reports a loading error once the failure layout turns visible
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val curVisibility = getLoadingPage()?.getFailureLayout()?.visibility
        if (curVisibility != null && curVisibility != failureVisibility && curVisibility == View.VISIBLE) {
            onAppletLoadingError()
            failureVisibility = curVisibility
        }
    }

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            getLoadingPage()?.let {
                loadingVisibility = it.getLoadingLayout().visibility
                failureVisibility = it.getFailureLayout().visibility
            }
            onAppletLoadingStart()
            // Registered on each attach and removed on detach, so failure checks run only while
            // the loading page is in a window.
            view.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }

        override fun onViewDetachedFromWindow(view: View) {
            onAppletLoadingSuccess()
            view.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    override fun attachLayout() {
        // With no stored config the host is asked for one; otherwise the stored config is reused
        // and only its initialization is awaited.
        appConfig.let {
            if (it == null) {
                appHost.requestAppConfig(object : Host.AppConfigListener {
                    override fun onAppConfig(appConfig: AppConfig) {
                        // Page listener registration is posted to the main handler, so it runs on
                        // the main thread whichever thread delivers the config.
                        ThreadUtils.getMainHandler().post {
                            appHost.getPageManager()?.addListener(this@MainAdaptive)
                        }
                        appConfig.addOnInitializeCallback(object : AppConfig.InitializeCallback {
                            override fun onInitialize(appConfig: AppConfig) {
                                setAppConfig(appConfig)
                                onAppConfigChanged(appConfig)
                            }
                        })
                    }
                })
            } else {
                it.addOnInitializeCallback(object : AppConfig.InitializeCallback {
                    override fun onInitialize(appConfig: AppConfig) {
                        setAppConfig(appConfig)
                        onAppConfigChanged(appConfig)
                    }
                })
            }
        }
        // Added whether or not the config has arrived; with no loading page, none of the loading
        // hooks fire.
        getLoadingPage()?.addOnAttachStateChangeListener(attachStateListener)
    }

    fun getLoadingPage(): IFinAppletLoadingPage? {
        return appHost.getLoadingPage()
    }

    fun setAppConfig(appConfig: AppConfig) {
        this.appConfig = appConfig
    }

    open fun onAppConfigChanged(appConfig: AppConfig) {

    }

    override fun onPageShown(page: Page) {

    }

    override fun onPageHidden(page: Page) {

    }

    override fun onPageChanged(page: Page, topPage: Page) {

    }

    open fun onAppletLoadingStart() {
        FLog.d(TAG, "onAppletLoadingStart")
    }

    open fun onAppletLoadingError() {
        FLog.d(TAG, "onAppletLoadingError")
    }

    open fun onAppletLoadingSuccess() {
        FLog.d(TAG, "onAppletLoadingSuccess")
    }

    /**
     * Empty by default; orientation subclasses set the activity's requested orientation here.
     */
    open fun applyOrientation() {
    }

}
