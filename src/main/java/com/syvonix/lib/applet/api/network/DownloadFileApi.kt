/*
 * Exposes the single "downloadFile" bridge event and passes it to a lazily built
 * DownloadModuleHandler. The same handler serves abortDownload for one task and abortAll when the
 * API is destroyed.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

class DownloadFileApi(host: Host) : BaseApi(host.activity) {

    private val downloadModuleHandler: DownloadModuleHandler by lazy { DownloadModuleHandler(host) }

    override fun apis(): Array<String> = arrayOf("downloadFile")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> {
                handleDownload(event, param, callback)
            }
            else -> callback.onFail()
        }
    }

    /**
     * When this API is torn down, asks the handler to abort its downloads.
     */
    override fun onDestroy() {
        downloadModuleHandler.abortAll()
    }

    private fun handleDownload(event: String, param: JSONObject, callback: ICallback) {
        downloadModuleHandler.downloadFile(event, param, callback)
    }

    fun abortDownload(taskId: String) {
        downloadModuleHandler.abortTask(taskId)
    }

}
