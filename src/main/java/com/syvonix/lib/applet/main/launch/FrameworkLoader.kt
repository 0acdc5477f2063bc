/*
 * Fetches the framework info for the SDK version, then ensures the framework archive is unpacked
 * under files/framework/<version>, all in one doAsync task. The version is written into
 * host.finAppInfo before onNext, and AppletLoaderBase builds its source directory from it. One of
 * the two callbacks is called once per load, from within that task.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.network.api.RestClient
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtil
import java.io.File

/**
 * Gets the JS framework an applet runs on: its info from the store, then its archive, unpacked
 * once per version.
 */
class FrameworkLoader(private val host: Host) {

    fun load(
        applet: FinApplet,
        sdkInfo: String,
        useCache: Boolean,
        onNext: (FrameworkInfo?) -> Unit,
        onError: (String, Int) -> Unit
    ) {
        val store = gSon.toJson(host.finAppInfo.finStoreConfig)
        val activity = host.activity
        doAsync {
            // A thrown error or a reply without data both end as the info error.
            val info = runCatching { RestClient.getService().getFrameworkInfo(store, sdkInfo).execute().body()?.data }.getOrNull()
            if (info == null) {
                onError(activity.getString(R.string.fin_applet_framework_info_failed), ERROR_CODE_FRAMEWORK_INFO_FAILED)
                return@doAsync
            }
            val dir = File(activity.filesDir, "framework/${info.version}")
            // Read as (useCache && dir.isDirectory) || download: with useCache true and the
            // directory present nothing is fetched; otherwise the archive is downloaded and
            // unpacked over the directory.
            val loaded = useCache && dir.isDirectory || runCatching {
                // A null url falls back to a store path built from the version.
                val response = RestClient.getService().download(store, info.url ?: "runtime/framework/${info.version}.zip").execute()
                val archive = File.createTempFile("framework", ".zip", activity.cacheDir)
                // A null body throws here, and runCatching turns that into a failed download.
                response.body()!!.byteStream().use { input -> archive.outputStream().use { input.copyTo(it) } }
                FileUtil.unzip(archive, dir)
                archive.delete()
            }.isSuccess
            if (loaded) {
                host.finAppInfo.frameworkVersion = info.version
                onNext(info)
            } else {
                onError(activity.getString(R.string.fin_applet_framework_download_failed), ERROR_CODE_FRAMEWORK_DOWNLOAD_FAILED)
            }
        }
    }

    companion object {
        const val ERROR_CODE_FRAMEWORK_INFO_FAILED = 12004
        const val ERROR_CODE_FRAMEWORK_DOWNLOAD_FAILED = 12005
    }
}
