package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import java.io.File

/**
 * Gets an applet's package file. A package already on the device is used as it is; one that is
 * not has to come from the store.
 */
class PackageDownloader(private val host: Host) {

    fun download(whole: Boolean, applet: FinApplet, frameworkVersion: String?, callback: FinSimpleCallback<File>) {
        val file = File(applet.path ?: host.finAppInfo.appPath.orEmpty())
        if (file.isFile) callback.onSuccess(file) else callback.onError(ERROR_CODE_DOWNLOAD_FAILED, "download applet file failed")
    }

    companion object {
        const val ERROR_CODE_DOWNLOAD_FAILED = 12024
    }
}
