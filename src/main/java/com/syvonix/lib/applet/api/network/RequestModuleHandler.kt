/*
 * Runs a mini-program's network request, either through a delegate handler named in the app config
 * or through OkHttp, and reports the outcome to an ICallback. request checks the domain, assembles
 * headers, body and a per-call client, then runs the call synchronously when a socket factory is
 * given and asynchronously otherwise. The OkHttp paths and the delegate path all end in
 * dispatchResponse, which builds the result JSON, posts a headers event over the service JS bridge
 * and then posts onSuccess. In-flight OkHttp calls are kept in a concurrent map keyed by task id
 * so cancelRequest and cancelAll can abort them, and each response or failure removes its own
 * entry.
 */
package com.syvonix.lib.applet.api.network

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.WebViewCertHelper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.ChunkListener
import com.syvonix.lib.applet.utils.ChunkedUtils
import com.syvonix.lib.applet.utils.HttpTaskUtil
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.MapUtils
import com.syvonix.lib.applet.utils.ReferrerUtils

import java.io.IOException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory
import javax.net.ssl.SSLPeerUnverifiedException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Holds one shared base client and the table of running calls for the given host; per-request
 * clients are derived from the base with newBuilder, so the base settings carry over to them.
 */
class RequestModuleHandler(private val host: Host) {

    /**
     * Built once, on first use, from the host's client with 60 s connect, read and write timeouts;
     * buildClient compares against the same 60000 ms to decide whether a per-call copy is needed.
     * HttpTaskUtil then configures the builder for the Request API, and WebViewCertHelper switches
     * off certificate checks only when the config flag isIgnoreWebviewCertAuth is set.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val finAppConfig = host.finAppConfig
        val builder = host.finContext().okHttpUtil.getOkHttpClient().newBuilder()
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .addInterceptor(StethoInterceptor())
        HttpTaskUtil.configure(builder, finAppConfig, NetWorkAPI.Request).apply {
            if (finAppConfig.isIgnoreWebviewCertAuth) {
                WebViewCertHelper.ignoreCertAuth(this)
            }
        }.build()
    }

    /**
     * Main-looper handler that moves result callbacks off the threads that deliver responses and
     * onto the main thread.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Running calls keyed by task id; concurrent because entries are removed from OkHttp callback
     * threads while cancelRequest and cancelAll may run on other threads.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * Any exception thrown while building the request, such as an invalid URL or a header rejected
     * by OkHttp, lands in the outer catch and ends in callback.onFail(). When socketFactory is
     * non-null the call runs on the calling thread and blocks it until the response has been read
     * and dispatched.
     */
    fun request(event: String, param: JSONObject, callback: ICallback, socketFactory: SocketFactory? = null) {
        try {
            val finAppConfig = host.finAppConfig
            val finAppInfo = host.finAppInfo
            // Only the first entry of __nativeBuffers__ is used, and only when its key is "data";
            // its decoded bytes replace the string data as the request body.
            val nativeBuffers = parseNativeBuffers(param.optJSONArray("__nativeBuffers__"))
            val delegateRequestHandler = findDelegateHandler(event, finAppConfig)
            if (delegateRequestHandler != null) {
                if (nativeBuffers != null) {
                    // The delegate only receives the JSON param, so the raw bytes are passed to it
                    // as a String under arrayBufferData.
                    param.put("arrayBufferData", String(nativeBuffers))
                }
                delegateRequest(delegateRequestHandler, finAppInfo, param, callback)
                return
            } else { // 不走代理，使用默认的框架逻辑网络请求

                val requestUrl = param.optString("url")
                //check domain valid
                val domainChecker = host.finContext().domainChecker
                // Without a domain checker no request is made and the caller gets a bare failure.
                if (domainChecker == null) {
                    callback.onFail()
                    return
                }
                val checkResult = domainChecker.check(requestUrl)
                if (!checkResult.isValid) {
                    illegalDomain(callback, event, checkResult)
                    return
                }

                val header = param.optJSONObject("header")
                val requestData = param.optString("data")
                val responseType = param.optString("responseType")

                //construct the headers
                val headers = mutableMapOf<String, String>()
                // Later additions win for equal keys, so the order is User-Agent, then the
                // config's global headers, then the request's own header object. The key match in
                // this map is case-sensitive, so only a key spelled exactly User-Agent replaces
                // the default.
                headers += "User-Agent" to getUserAgent()
                headers += finAppConfig.header ?: emptyMap()
                headers += OkHttpUtil.parse(header)
                val referer = ReferrerUtils.getReferer(finAppInfo)
                // Referer is added only if no header matches that name in any letter case and the
                // app has a non-empty referer.
                if (!MapUtils.containsKeyIgnoreCase(headers, "Referer") && referer.isNotEmpty()) {
                    headers["Referer"] = referer
                }

                val okHttpHeader = Headers.of(headers)
                val builder = Request.Builder().headers(okHttpHeader)

                var method = param.optString("method")
                val taskId = param.optString("taskId")
                val timeout = param.optLong("timeout")
                val enableChunked = param.optBoolean("enableChunked")
                //enable profile by default
                val enableProfile = param.optBoolean("enableProfile", true)
                // Profiling is on unless the caller passes enableProfile false; the listener's
                // getMetrics output becomes the profile field of the result.
                val metricsListener = if (enableProfile) NetworkMetricsListener() else null
                // An empty or missing method becomes GET; any other value is used as given, so
                // only the exact string GET takes the no-body branch.
                if (TextUtils.isEmpty(method)) {
                    method = "GET"
                }

                if (method == "GET") {
                    builder.url(requestUrl).get()
                } else {
                    //create the http body
                    val contentType = header?.optString(header.keys().asSequence().firstOrNull { it.equals("content-type", true) } ?: "", "application/json")
                    // Content type comes from the first header key that matches content-type in
                    // any case, defaulting to application/json when the header object has no such
                    // key; with no header object at all the body gets no media type. The media
                    // type's charset, or UTF-8 when it has none, encodes the string data.
                    val mediaType = if (TextUtils.isEmpty(contentType)) null else MediaType.parse(contentType!!)
                    val charset = mediaType?.charset()
                    // With native buffers the bytes go out unchanged and the body has no media
                    // type, though a Content-Type entry in the headers is still sent.
                    val body: RequestBody = if (nativeBuffers == null) {
                        RequestBody.create(mediaType, requestData.toByteArray(charset ?: Charsets.UTF_8))
                    } else {
                        RequestBody.create(null, nativeBuffers)
                    }

                    builder.url(requestUrl).apply {
                        // HEAD is matched in any letter case and sends no body, leaving the body
                        // built above unused.
                        if (method.equals("head", ignoreCase = true)) {
                            head()
                        } else {
                            this.method(method, body)
                        }
                    }
                }

                val request = builder.build()

                // Starts from the shared client, or from a copy with the caller's timeout; each
                // option below creates the single builder only when it is first needed, so the
                // shared client itself is not changed.
                var client: OkHttpClient = buildClient(timeout)
                var clientBuilder: OkHttpClient.Builder? = null
                //If socketFactory not null, Use the incoming socketFactory first
                if (socketFactory != null) {
                    clientBuilder = client.newBuilder()
                    clientBuilder.socketFactory(socketFactory)
                }
                val cookie = okHttpHeader.get("Cookie")
                //If cookie not empty, Use to handle cookie
                if (!cookie.isNullOrEmpty()) {
                    // The interceptor sets the Cookie header on the outgoing request at send time,
                    // replacing any Cookie value there with the one from the caller's headers.
                    if (clientBuilder == null) {
                        clientBuilder = client.newBuilder()
                    }
                    clientBuilder.addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            return chain.proceed(chain.request().newBuilder().header("Cookie", okHttpHeader.get("Cookie")!!).build())
                        }

                    })
                }

                if (enableChunked) {
                    if (clientBuilder == null) {
                        clientBuilder = client.newBuilder()
                    }
                    //监听分块响应
                    ChunkedUtils.attach(clientBuilder, null, object : ChunkListener {
                        // Each chunk is forwarded to the service layer under this request's taskId
                        // as it arrives.
                        override fun onChunk(data: ByteArray?, contentLength: Long, isLastChunk: Boolean) {
                            sendChunkToService(taskId, data, isLastChunk)
                        }
                    })
                }
                if (enableProfile) {
                    if (clientBuilder == null) {
                        clientBuilder = client.newBuilder()
                    }
                    // Profiled calls get their own pool holding at most one idle connection kept
                    // alive for five minutes, so they do not reuse connections from the shared
                    // client's pool.
                    clientBuilder!!.eventListener(metricsListener!!).connectionPool(ConnectionPool(1, 5, TimeUnit.MINUTES))
                }
                // A new client is built only if some option needed one; otherwise the shared or
                // timeout client is used as is.
                if (clientBuilder != null) {
                    client = clientBuilder.build()
                }
                val call = client.newCall(request)
                // Without a taskId the call is stored under the current time in milliseconds as a
                // string. The taskId sent with chunks and headers events is still the caller's
                // original value.
                val callTaskId = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
                requests[callTaskId] = call
                val requestCallback = object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Causes are checked in order: unknown host first, then cancellation
                        // (reported as abort), then timeout, then an unverified SSL peer, and
                        // finally any other error with its message.
                        handler.post {
                            if (e is UnknownHostException) {
                                unknownHost(callback, "request:fail")
                            } else if (call.isCanceled()) {
                                fail(callback, "abort")
                            } else if (e is SocketTimeoutException) {
                                fail(callback, "time out")
                            } else if (e is SSLPeerUnverifiedException) {
                                callback.onFail(apiFail(event, e))
                            } else {
                                fail(callback, e.localizedMessage ?: "")
                            }
                            FLog.e("RequestModuleHandler", "request onFailure : ${e.localizedMessage}")
                        }

                        // The entry is removed right away on the callback thread, before the
                        // posted failure runs.
                        requests.remove(callTaskId)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        FLog.d("RequestModuleHandler", "onResponse start")
                        try {
                            val statusCode = response.code()
                            // The whole body is read into memory here; dispatchResponse then
                            // rejects bodies over 6 MiB unless chunking is enabled.
                            val data = response.body()?.bytes()
                            val headers = HeaderConverter.toMapHeaders(response.headers())
                            //profile info
                            val metrics = if (enableProfile && metricsListener != null)
                                metricsListener.getMetrics(host.activity) else null
                            //response result
                            dispatchResponse(statusCode, data, headers, responseType, metrics, taskId, enableChunked, callback)
                        } catch (e: Exception) {
                            // A failure while reading the body or building the result is reported
                            // as a plain fail carrying the exception message.
                            FLog.e("RequestModuleHandler", "onResponse : ${e.localizedMessage}")
                            handler.post {
                                fail(callback, e.localizedMessage ?: "")
                            }
                        }

                        // Removed whether dispatch succeeded or threw.
                        requests.remove(callTaskId)
                    }
                }

                //sync request
                if (socketFactory != null) {
                    // With a custom socket factory the call is executed here and its result is fed
                    // through the same callback object, so both paths report errors alike.
                    try {
                        val response = call.execute()
                        requestCallback.onResponse(call, response)
                    } catch (e: IOException) {
                        requestCallback.onFailure(call, e)
                    }
                } else { //async request
                    // Enqueued calls complete on OkHttp's dispatcher threads, which is why results
                    // are posted through handler.
                    call.enqueue(requestCallback)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Returns the decoded bytes of the first array element when its key is "data" and its base64
     * text is not blank; any other shape, an empty array or null yields null. For example,
     * [{"key":"data","base64":"AQI="}] gives the bytes 1 and 2.
     */
    private fun parseNativeBuffers(nativeBuffers: JSONArray?): ByteArray? {
        if (nativeBuffers != null && nativeBuffers.length() > 0) {
            val buffer = nativeBuffers.optJSONObject(0)
            if (buffer != null) {
                val key = buffer.optString("key")
                val data = buffer.optString("base64")
                if (key == "data" && !data.isNullOrBlank()) {
                    return Base64.decode(data, Base64.NO_WRAP)
                }
            }
        }
        return null
    }

    /**
     * Loads the class named in the config; the handler is returned only for the "request" event
     * and only when it reports the Request API as delegated, otherwise null sends the caller to
     * the built-in OkHttp path.
     */
    fun findDelegateHandler(event: String, finAppConfig: FinAppConfig): IAppletNetWorkRequestHandler? {
        return NetWorkRequestLoader.loadRequestHandler(finAppConfig.netWorkRequestHandlerClass)?.run {
            if (event == "request" && isAPIDelegated(NetWorkAPI.Request)) {
                this
            } else null
        }
    }

    /**
     * The delegate performs the transport itself; its result goes through the same
     * dispatchResponse as OkHttp responses but without profile metrics, and its chunks go through
     * sendChunkToService.
     */
    private fun delegateRequest(delegateRequestHandler: IAppletNetWorkRequestHandler, finAppInfo: FinAppInfo, param: JSONObject, callback: ICallback) {
        val responseType = param.optString("responseType")
        val taskId = param.optString("taskId")
        val enableChunked = param.optBoolean("enableChunked")

        delegateRequestHandler.getRequestResult(finAppInfo, param, object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
            override fun dispatchResult(delegateResult: DelegateResult, httpCode: Int, data: String?, header: Map<String, List<String>>?, errmsg: String?) {

                // Any result other than SUCCESS ends in a failure carrying the delegate's errmsg,
                // or an empty message when it is null.
                if (delegateResult != DelegateResult.SUCCESS) {
                    handler.post {
                        fail(callback, errmsg ?: "")
                    }
                } else {
                    // The delegate's body text is turned back into bytes using Kotlin's default
                    // UTF-8, so the size limit and responseType handling apply to it too.
                    val result: ByteArray? = data?.toByteArray()
                    dispatchResponse(httpCode, result, header ?: emptyMap<String, MutableList<String>>(), responseType, null, taskId, enableChunked, callback)
                }
            }
        }, object : IAppletNetWorkRequestHandler.ChunkedDispatchCallback {
            override fun dispatchChunked(data: ByteArray?, isLastChunk: Boolean) {
                sendChunkToService(taskId, data, isLastChunk)
            }
        })
    }

    /**
     * Sends one onTaskChunkReceived message per chunk. Data is written as a bracketed decimal
     * list, so bytes 1 and -2 give "[1, -2]"; the last chunk carries only isLastChunk true and no
     * data, even when bytes are passed with it.
     */
    private fun sendChunkToService(taskId: String, data: ByteArray?, isLastChunk: Boolean) {
        val chunkJson = JSONObject().put("taskId", taskId)
        if (data != null && !isLastChunk) {
            chunkJson.put("data", Arrays.toString(data))
        }
        if (isLastChunk) {
            chunkJson.put("isLastChunk", true)
        }
        host.sendToServiceJSBridge("onTaskChunkReceived", chunkJson.toString(), 0, null)
    }

    private fun dispatchResponse(statusCode: Int, data: ByteArray?, header: Map<String, List<String>>, responseType: String?,
                                 metrics: Map<String, Any?>?, taskId: String, isChunked: Boolean, callback: ICallback) {
        try {
            val json = JSONObject()
            json.put("statusCode", statusCode)
            var dataString = ""
            if (data != null) {
                // Size is measured in MiB: 7340032 bytes gives 7.0 and fails unless chunked, while
                // exactly 6291456 bytes gives 6.0 and passes, because the test is strictly
                // greater.
                val dataSize = data.size / 1048576.0
                if (dataSize > 6 && !isChunked) {
                    FLog.d("RequestModuleHandler", "request data size : $dataSize mb")
                    handler.post {
                        fail(callback, "The data is too large, please enable chunked download. set enableChunked = true and receive data on 'onChunkReceived' callback")
                    }
                    return
                }
                // For chunked responses data stays an empty string, because the body is sent
                // through chunk messages instead.
                if (!isChunked) {
                    // arraybuffer gives the bracketed decimal list of the bytes, so 72 and 105
                    // become "[72, 105]"; text and every other value decode the bytes as UTF-8.
                    dataString = when (responseType) {
                        "arraybuffer" -> Arrays.toString(data)
                        "text" -> String(data)
                        else -> String(data)
                    }
                }
            }
            FLog.d("RequestModuleHandler", "request data length : ${dataString.length}")
            json.put("data", dataString)
            if (metrics != null) {
                json.put("profile", JSONObject(metrics))
            }

            // Splits the headers into a formatted header object and the cookies, and both go to
            // the headers event and to the final result.
            val result = HeaderConverter.fromHeaders(header)
            val fmtHeader = result.header
            val cookie = result.cookies

            // Posted before the success callback on the same main-thread queue, so the service
            // layer receives the headers event ahead of onSuccess.
            handler.post {
                host.sendToServiceJSBridge("onTaskHeadersReceived", JSONObject().put("statusCode", statusCode)
                        .put("taskId", taskId)
                        .put("header", fmtHeader)
                        .put("cookies", cookie)
                        .toString(), 0, null)
            }

            json.put("cookies", cookie)
            json.put("header", fmtHeader)
            handler.post {
                callback.onSuccess(json)
                FLog.d("RequestModuleHandler", "request onResponse : $json")
            }
        } catch (e: JSONException) {
            handler.post {
                FLog.e("RequestModuleHandler", "request onResponse : $e")
                callback.onFail()
            }
        }
    }

    /**
     * Returns the shared client when timeout is zero, negative or exactly 60000 ms, since those
     * match its own settings. Any other value gets a copy that uses it for connect, read and
     * write, so 30000 gives 30 s on all three.
     */
    private fun buildClient(timeout: Long): OkHttpClient {
        return if (timeout > 0 && timeout != 60 * 1000L) {
            okHttpClient.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build()
        } else {
            okHttpClient
        }
    }

    /**
     * Cancelling a call makes OkHttp report a failure, which request's callback reports as abort
     * unless the host was unknown; the entry is also removed here.
     */
    fun cancelRequest(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Cancels every stored call, then empties the table.
     */
    fun cancelAll() {
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

    companion object {

        /**
         * Browser-style user agent built from the device's Android release, brand and model; it is
         * the first header in request and can be replaced by a header of the same name from the
         * config or the request.
         */
        fun getUserAgent() = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
    }

}
