package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AppletHostBase
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.store.DomainCrtDatabase
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.zip.ZipFile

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

    protected val frameworkLoader by lazy { FrameworkLoader(host) }

    protected val packageDownloader by lazy { PackageDownloader(host) }

    private var failed = false

    private val sourceDir: File
        get() = StorageUtil.getMiniAppSourceDir(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion, finAppInfo.appId)

    protected fun applyInfo(info: FinAppInfo, save: Boolean) {
        if (save) DomainCrtDatabase.getInstance(activity.application).appletStore.saveWithUsageTime(info.toFinApplet())
    }

    protected fun prepareApplet(applet: FinApplet): Boolean {
        val dir = sourceDir
        return try {
            ZipFile(File(applet.path.orEmpty())).use { zip ->
                zip.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                    val target = File(dir, entry.name)
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
            true
        } catch (e: Exception) {
            FLog.e(TAG, "unzip ${applet.path}", e)
            val message = activity.getString(R.string.fin_applet_unzip_failed)
            onLoadError(ERROR_CODE_UNZIP_FAILED, message, message)
            false
        }
    }

    protected fun prepare(info: FinAppInfo) {
        host.appConfig.initialize(sourceDir)
    }

    protected fun bindApplet(info: FinAppInfo, applet: FinApplet) {
        applet.path = info.appPath
        if (prepareApplet(applet)) prepare(info)
    }

    protected fun finishLoad(applet: FinApplet) {
        if (failed) return
        activity.runOnUiThread {
            host.finContext().run {
                setup(false)
                setDomainCrts()
                loadMenuImage(finAppInfo, menuInfo)
            }
            host.appService.load(sourceDir)
            (host as? AppHost)?.run {
                initPageView(ApisManager(this))
                initNavigationBar()
            }
            host.getRootLayout().removeView(host.getLoadingLayout())
            host.getAppletLoader().getLaunchState().onLoaded()
        }
    }

    protected fun onLoadError(code: Int, title: String, message: String) {
        failed = true
        host.getAppletLoader().getLaunchState().onFailed()
        FLog.e(TAG, "load error $code: $title $message")
        activity.runOnUiThread {
            (host.getLoadingPage() as? FinAppletLoadingPage)?.showFailure(if (title.isEmpty()) message else "$title\n$message")
        }
    }

    protected fun onFetchError(code: Int, title: String, message: String) = onLoadError(code, title, message)

    companion object {
        private const val TAG = "AppletLoaderBase"
        const val ERROR_CODE_UNZIP_FAILED = 12025
    }
}
