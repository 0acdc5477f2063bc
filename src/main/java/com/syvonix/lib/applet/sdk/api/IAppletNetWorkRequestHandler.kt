package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

enum class NetWorkAPI { Request, DownloadFile, UploadFile }

enum class DelegateResult { SUCCESS, FAILURE }

/**
 * The embedding app's own network stack, named by FinAppConfig.netWorkRequestHandlerClass: APIs it
 * takes over are answered through the dispatch callbacks instead of the built-in client.
 */
interface IAppletNetWorkRequestHandler {

    fun isAPIDelegated(api: NetWorkAPI): Boolean

    fun getRequestResult(finAppInfo: FinAppInfo, param: JSONObject, resultDispatchCallback: ResultDispatchCallback, chunkedDispatchCallback: ChunkedDispatchCallback)

    fun getDownloadFileResult(info: FinAppInfo, param: JSONObject, resultDispatchCallback: ResultDispatchCallback, progressDispatchCallback: ProgressDispatchCallback)

    /** data is the body text for request and the downloaded file's path for downloadFile. */
    interface ResultDispatchCallback {
        fun dispatchResult(delegateResult: DelegateResult, statusCode: Int, data: String?, header: Map<String, List<String>>?, errMsg: String?)
    }

    interface ChunkedDispatchCallback {
        fun dispatchChunked(data: ByteArray?, isLastChunk: Boolean)
    }

    interface ProgressDispatchCallback {
        fun dispatchProgress(progressInfo: Map<String, Any?>)
    }
}
