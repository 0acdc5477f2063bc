/*
 * Handles "taskAbort" by reading type, which defaults to "request", and taskId. It then cancels
 * that task in whichever of the request, download or upload APIs was supplied.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

internal class TaskAbortApi(
    context: Context,
    private val requestHandler: RequestApi?,
    private val downloadHandler: DownloadFileApi?,
    private val uploadHandler: UploadFileApi?
) : BaseApi(context) {
    override fun apis(): Array<String> = arrayOf(TASK_ABORT)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val type = param.optString(TASK_TYPE, "request")
        val taskId = param.optString(TASK_ID)
        // An empty or missing taskId returns at once, and the callback is not called.
        if (taskId.isEmpty()) {
            return
        }
        // An unknown type, or a null API for the given type, also does nothing, and in no case is
        // the callback called.
        when (type) {
            REQUEST -> requestHandler?.cancelRequest(taskId)
            DOWNLOAD_FILE -> downloadHandler?.abortDownload(taskId)
            UPLOAD_FILE -> uploadHandler?.abortUpload(taskId)
        }
    }

    private companion object {
        const val TASK_ABORT = "taskAbort"
        const val TASK_TYPE = "type"
        const val TASK_ID = "taskId"
        const val REQUEST = "request"
        const val DOWNLOAD_FILE = "downloadFile"
        const val UPLOAD_FILE = "uploadFile"
    }
}
