/*
 * Launches an applet described by the host's app info, with no call to the store for that info.
 * onLaunch stops with error 10001 when there is no network. Otherwise it gets framework info,
 * which is skipped for offline web, and passes it to loadApplet. loadApplet either downloads the
 * package or binds the packages already listed, then ends in finishLoad, with the steps sharing
 * state through finAppInfo.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

class LocalAppletLauncher(host: Host, finAppletEventCallback: AppletEventCallback) :
    AppletLoaderBase(host, finAppletEventCallback) {
    /**
     * Framework info is written to finAppInfo first and copied to the applet from there, so both
     * hold the same value; offline web gets a fixed version instead of the loader's result.
     */
    private fun loadApplet(applet: FinApplet, info: FrameworkInfo?) {
        if (finAppInfo.isOfflineWeb) {
            finAppInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
        } else {
            finAppInfo.frameworkInfo = info
        }

        applet.frameworkInfo = finAppInfo.frameworkInfo
        val packages = finAppInfo.packages

        // No listed packages means nothing to bind, so the package is downloaded; its version
        // comes from info, which is null for offline web.
        if (packages.isNullOrEmpty()) {
            eventCallback.send("download_applet_start", true)
            packageDownloader.download(false, applet, AppletTextUtils.nonNull(info?.version), object : FinSimpleCallback<File>() {
                override fun onSuccess(file: File) {
                    eventCallback.send(
                        "download_applet_done",
                        true,
                        mapOf("packageSize" to file.length())
                    )
                    // The path is set before prepareApplet runs and appPath is read after it, so
                    // appPath gets whatever path prepareApplet leaves.
                    applet.path = file.absolutePath
                    prepareApplet(applet)
                    finAppInfo.appPath = applet.path

                    applyInfo(finAppInfo, true)
                    prepare(finAppInfo)
                    finishLoad(applet)
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    onLoadError(errCode, AppletTextUtils.nonNull(errMsg), AppletTextUtils.nonNull(errMsg))
                }
            })
        } else {
            // Packages are already present, so no download happens and the info is applied before
            // binding.
            applyInfo(finAppInfo, true)
            bindApplet(finAppInfo, applet)
            finishLoad(applet)
        }
    }

    override fun onLaunch() {
        super.onLaunch()
        if (!NetworkUtils.isConnected(activity)) {
            val err = activity.getString(R.string.fin_applet_network_cannot_connect)
            onFetchError(10001, "", AppletTextUtils.format(err, config.appletText))
            return
        }
        val applet = finAppInfo.toFinApplet()
        if (finAppInfo.isOfflineWeb) {
            loadApplet(applet, null)
        } else {
            // Framework load failures are reported as load errors here, while the remote launcher
            // reports them as fetch errors.
            frameworkLoader.load(applet, sdkInfo, true, onNext = { frameworkInfo ->
                loadApplet(applet, frameworkInfo)
            }, onError = { errMsg, errCode ->
                onLoadError(errCode, errMsg, errMsg)
            })
        }
    }

    companion object
}
