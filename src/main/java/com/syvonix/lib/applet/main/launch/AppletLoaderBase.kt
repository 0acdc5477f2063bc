/*
 * Holds the launch steps the concrete launchers share: fetching domain certificates, saving applet
 * info, unpacking the package, reading its config, and building the pages on the UI thread. A
 * launcher calls onLaunch to clear the failure flag, runs the prepare steps, then calls
 * finishLoad; an onLoadError in between makes finishLoad do nothing. Failures also reach the
 * loader's LaunchState and the loading page. The source directory is rebuilt from store name,
 * frameworkVersion and appId on every use, so frameworkVersion has to stay the same from unpacking
 * to finishLoad, or the steps would use different directories.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletinfo.AppletInfoFetcher
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.network.api.RestClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AppletHostBase
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.GameService
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.net.URL

/**
 * The steps every launcher shares: unpack the package, read its config, then show the pages, or
 * show why the launch failed.
 */
abstract class AppletLoaderBase(host: Host, finAppletEventCallback: AppletEventCallback) : AppletHostBase(host) {

    protected val eventCallback = finAppletEventCallback

    protected val activity get() = host.activity

    protected val finAppInfo get() = host.finAppInfo

    protected val config get() = host.finAppConfig

    protected val sdkInfo get() = AppUtils.getSdkVersion()

    /**
     * These helpers are built on first use only, so a launcher that never needs a framework, a
     * download or store info creates none of them.
     */
    protected val frameworkLoader by lazy { FrameworkLoader(host) }

    protected val packageDownloader by lazy { PackageDownloader(host) }

    protected val appletInfoFetcher by lazy { AppletInfoFetcher(activity.application, config, finAppInfo.finStoreConfig) }

    private var failed = false

    private val sourceDir: File
        get() = StorageUtil.getMiniAppSourceDir(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion, finAppInfo.appId)

    override fun onLaunch() {
        // Clears an earlier attempt's failure so finishLoad can run again; the LaunchState's
        // failed flag stays as it was.
        failed = false
    }

    protected fun updateIds(codeId: String, appId: String) {
        FinAppEnv.onActivityCreate(appId, activity)
    }

    /**
     * Uses the group's certificates already on the device.
     */
    protected fun loadGroup(groupId: String?) {
        activity.runOnUiThread { host.finContext().setDomainCrts() }
    }

    /**
     * Fetches the group's certificates from the store, keeps them, then uses them.
     */
    protected fun loadCrtGroup(groupId: String?) {
        // A null or empty group id leaves nothing to fetch.
        if (groupId.isNullOrEmpty()) return
        doAsync {
            // A thrown network or parsing error is logged and, like a reply without data, ends the
            // task without saving or applying anything.
            val crts = runCatching {
                RestClient.getService().getDomainCrts(gSon.toJson(finAppInfo.finStoreConfig), groupId).execute().body()?.data
            }.onFailure { FLog.e(TAG, "loadCrtGroup $groupId", it) }.getOrNull() ?: return@doAsync
            // Saved first, then applied on the UI thread through loadGroup.
            StoreDatabase.getInstance(activity.application).getDomainCrtStore(groupId).saveAll(crts)
            loadGroup(groupId)
        }
    }

    protected fun applyInfo(info: FinAppInfo, save: Boolean) {
        // With save false nothing is written; with save true the record is stored with a usage
        // time.
        if (save) StoreDatabase.getInstance(activity.application).appletStore.saveWithUsageTime(info.toFinApplet())
    }

    protected fun prepareApplet(applet: FinApplet): Boolean {
        val dir = sourceDir
        return try {
            FileUtil.unzip(File(applet.path.orEmpty()), dir)
            true
        } catch (e: Exception) {
            FLog.e(TAG, "unzip ${applet.path}", e)
            // The same text is passed as both title and message; onLoadError drops the duplicate,
            // so the page shows it once.
            val message = activity.getString(R.string.fin_applet_unzip_failed)
            onLoadError(ERROR_CODE_UNZIP_FAILED, message, message)
            false
        }
    }

    protected fun prepare(info: FinAppInfo) {
        // Reads the config from the unpacked sourceDir, so it only makes sense after prepareApplet
        // succeeded.
        host.appConfig.initialize(sourceDir)
    }

    protected fun bindApplet(info: FinAppInfo, applet: FinApplet) {
        // The record's path is overwritten with info.appPath, and the config is read only when
        // unpacking succeeded.
        applet.path = info.appPath
        if (prepareApplet(applet)) prepare(info)
    }

    protected fun finishLoad(applet: FinApplet) {
        // A load error reported since onLaunch stops here and leaves the failure page in place.
        if (failed) return
        activity.runOnUiThread {
            host.finContext().run {
                setup(false)
                setDomainCrts()
                loadMenuImage(finAppInfo, menuInfo)
            }
            (host as? AppHost)?.run {
                activity.adaptive().applyOrientation()
                updateTaskDescription()
                appService.load(sourceDir, activity.apisManager)
                if (finAppInfo.isGame) initServices(GameService(sourceDir), activity.apisManager) else initPageView(activity.apisManager)
                initNavigationBar()
                initTabBar()
            }
            // Removing the loading layout turns isLoadingShown false; marking the state loaded
            // afterwards turns isLoaded true.
            host.getRootLayout().removeView(host.getLoadingLayout())
            host.getAppletLoader().getLaunchState().onLoaded()
        }
        // Starts right after posting the UI block, without waiting for it to run.
        preFetch()
    }

    /**
     * Fetches the applet's pre-fetch URL at launch and keeps the reply for getBackgroundFetchData.
     */
    private fun preFetch() {
        val url = finAppInfo.preFetchUrl?.takeIf { it.isNotEmpty() } ?: return
        val store = StoreDatabase.getInstance(activity.application)
            .getBackgroundFetchStore(finAppInfo.finStoreConfig.apiServer, finAppInfo.appId, config.userId)
        doAsync {
            // The whole body is kept as text under "pre" with its arrival time; a failed request
            // is only logged.
            runCatching { URL(url).readText() }
                .onSuccess { store.save(BackgroundFetchData("pre", it, System.currentTimeMillis())) }
                .onFailure { FLog.e(TAG, "preFetch $url", it) }
        }
    }

    protected fun onLoadError(code: Int, title: String, message: String) {
        // Sets the flag that makes finishLoad return, then marks the LaunchState failed.
        failed = true
        host.getAppletLoader().getLaunchState().onFailed()
        FLog.e(TAG, "load error $code: $title $message")
        // Only a FinAppletLoadingPage shows the text; empty parts and a title equal to the message
        // are dropped, so "A"/"A" shows one line and "A"/"B" shows two.
        activity.runOnUiThread {
            (host.getLoadingPage() as? FinAppletLoadingPage)?.showFailure(listOf(title, message).filter { it.isNotEmpty() }.distinct().joinToString("\n"))
        }
    }

    protected fun onFetchError(code: Int, title: String, message: String) = onLoadError(code, title, message)

    companion object {
        private const val TAG = "AppletLoaderBase"
        const val ERROR_CODE_UNZIP_FAILED = 12025
    }
}
