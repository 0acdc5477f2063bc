/*
 * Fetches the applet's info from the store, copies it into the shared finAppInfo, then loads the
 * framework and the package. onLaunch first checks the network, sets a joined app id and asks
 * loadAppletInfo for the record. On success it overwrites many finAppInfo fields and applies them
 * once. For offline web it then goes straight to loadApplet; otherwise it starts the framework
 * load and the group load side by side. loadApplet downloads the package when the record lists
 * none, otherwise binds the listed ones, and ends in finishLoad.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

/**
 * cachedApplet is an optional stored record handed unchanged to the info fetcher; when it is null
 * the fetch runs without one.
 */
class RemoteAppletLauncher(host: Host, finAppletEventCallback: AppletEventCallback, private val cachedApplet: FinApplet? = null) :
    AppletLoaderBase(host, finAppletEventCallback) {

    private fun loadApplet(applet: FinApplet, info: FrameworkInfo?) {
        if (finAppInfo.isOfflineWeb) {
            finAppInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
        } else {
            finAppInfo.frameworkInfo = info
        }

        applet.frameworkInfo = finAppInfo.frameworkInfo
        val packages = finAppInfo.packages

        if (packages.isNullOrEmpty()) {
            eventCallback.send("download_applet_start", true)
            // The download version here is finAppInfo.frameworkVersion, not the version in the
            // loader's result.
            packageDownloader.download(
                false,
                applet,
                finAppInfo.frameworkVersion,
                object : FinSimpleCallback<File>() {
                    override fun onSuccess(file: File) {
                        eventCallback.send(
                            "download_applet_done",
                            true,
                            mapOf("packageSize" to file.length())
                        )
                        applet.path = file.absolutePath
                        prepareApplet(applet)
                        finAppInfo.appPath = applet.path

                        applyInfo(finAppInfo, true)
                        prepare(finAppInfo)
                        finishLoad(applet)
                    }

                    override fun onError(errCode: Int, errMsg: String?) {
                        // A null error message becomes an empty string for both the title and the
                        // message.
                        onLoadError(errCode, errMsg.orEmpty(), errMsg.orEmpty())
                    }
                })
        } else {
            // applyInfo is not repeated here because onLaunch applied the fetched info before
            // calling loadApplet.
            bindApplet(finAppInfo, applet)
            finishLoad(applet)
        }
    }

    override fun onLaunch() {
        super.onLaunch()
        // With no network, error 10001 is reported with an empty title and nothing is fetched.
        if (!NetworkUtils.isConnected(activity)) {
            val err = activity.getString(R.string.fin_applet_network_cannot_connect)
            onFetchError(
                10001,
                "",
                AppletTextUtils.format(err, config.appletText)
            )
            return
        }
        val appId = finAppInfo.appId.orEmpty()
        var codeId = finAppInfo.codeId.orEmpty()
        // The joined id is written to finAppInfo before the request, so it is the id in use while
        // the fetch runs, and it is the fallback when the result has no id.
        var newAppId = AppletTextUtils.joinId(appId, codeId)

        finAppInfo.appId = newAppId
        val appType = finAppInfo.appType.orEmpty()
        val cryptInfo = finAppInfo.cryptInfo.orEmpty()
        // The launch-time ids are kept here because finAppInfo's ids are overwritten in the
        // success callback, which still needs the originals.
        val originCodeId = codeId
        val originAppId = appId
        eventCallback.send("get_applet_info_start", true)
        loadAppletInfo(
            host.isComponent,
            finAppInfo._componentAllowLoadApplet,
            codeId,
            finAppInfo.sequence,
            appType,
            cryptInfo,
            cachedApplet,
            { result ->
                eventCallback.send("get_applet_info_done", true)
                if (result.id.isNullOrBlank()) {
                    result.id = newAppId
                }
                newAppId = result.id
                finAppInfo.appId = newAppId
                // The new codeId joins the result's codeId with the codeId used at launch.
                finAppInfo.codeId = AppletTextUtils.joinId(result.codeId, originCodeId)
                finAppInfo.userId = result.developer
                finAppInfo.developerStatus = result.developerStatus
                finAppInfo.appAvatar = result.icon
                finAppInfo.appDescription = result.description
                finAppInfo.coreDescription = result.coreDescription
                finAppInfo.appTitle = result.name
                finAppInfo.appThumbnail = result.thumbnail
                finAppInfo.appVersion = result.version
                finAppInfo.appVersionDescription = result.versionDescription
                finAppInfo.sequence = result.sequence
                finAppInfo.grayVersion = result.inGrayRelease
                finAppInfo.groupId = result.groupId
                finAppInfo.groupName = result.groupName
                finAppInfo.info = result.info
                finAppInfo.createdBy = result.createdBy
                finAppInfo.createdTime = result.createdTime
                finAppInfo.md5 = result.fileMd5
                finAppInfo.packages = result.packages
                finAppInfo.wechatLoginInfo = result.wechatLoginInfo
                finAppInfo.appTag = result.appTag
                finAppInfo.privacySettingType = result.privacySettingType
                finAppInfo.projectType = result.projectType
                finAppInfo.packageConfig = result.packageConfig
                finAppInfo.ftpkgUrl = result.ftpkgUrl
                finAppInfo.ftpkgSha256 = result.ftpkgSha256
                finAppInfo.preFetchUrl = result.preFetchUrl
                finAppInfo.backgroundFetchUrl = result.backgroundFetchUrl
                finAppInfo.deviceOrientation = result.deviceOrientation
                finAppInfo.hashcode = result.hashcode
                // no app id was given at launch: record the one from the fetched info
                if (originAppId.isBlank()) {
                    updateIds(originCodeId, newAppId)
                }
                // All fetched fields are applied in one call, before framework and package loading
                // begin.
                applyInfo(finAppInfo, true)
                if (finAppInfo.isOfflineWeb) {
                    loadApplet(result, null)
                } else {
                    // Framework errors here go to onFetchError; the group load below starts at
                    // once and does not wait for the framework.
                    frameworkLoader.load(result, sdkInfo, true, onNext = { frameworkInfo ->
                        loadApplet(result, frameworkInfo)
                    }, onError = { errMsg, errCode ->
                        onFetchError(errCode, errMsg, errMsg)
                    })
                    // isNeedCrt chooses which group loader gets the result's groupId; neither runs
                    // for offline web.
                    if (result.isNeedCrt) {
                        loadCrtGroup(result.groupId)
                    } else {
                        loadGroup(result.groupId)
                    }
                }
            },
            {
                // The ApiError is turned into a local code, title and message using the activity.
                onFetchError(
                    it.getErrorLocalCode(activity),
                    it.getErrorTitle(activity),
                    it.getErrorMsg(activity)
                )
            })
    }

    /**
     * A local-interface applet is asked of the app's handler and a review launch of a given
     * version asks for that version; the others are looked up by code.
     */
    private fun loadAppletInfo(
        wantApplet: Boolean,
        strict: Boolean,
        codeId: String,
        sequence: Int,
        appType: String,
        cryptInfo: String,
        cachedApplet: FinApplet?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) = if (finAppInfo.isLocalInterfaceApplet || appType == FinAppletType.REVIEW.value && sequence > 0) {
        // && binds tighter than ||, so a local-interface applet always takes this path, while a
        // review launch needs a sequence above zero; for example, a review with sequence 0 is
        // looked up by code. This path gets the start params but not cryptInfo.
        appletInfoFetcher.loadAppletVersion(wantApplet, strict, finAppInfo.isLocalInterfaceApplet, codeId, appType, sequence,
            cachedApplet, null, finAppInfo.startParams, null, onSuccess, onError)
    } else {
        appletInfoFetcher.loadAppletByCode(wantApplet, strict, codeId, sequence, appType, cryptInfo, cachedApplet, onSuccess, onError)
    }

    companion object
}
