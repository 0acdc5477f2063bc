/*
 * Runs the download-file API for an applet host: it checks the target path, URL and domain, then
 * either hands the work to a configured delegate handler or downloads the URL itself with OkHttp
 * into a temp or user directory. Each OkHttp call is kept in downloadTasks under its task key from
 * the time it is enqueued until it finishes, so abortTask and abortAll can cancel it. Headers,
 * progress and the final result all go back to the JS side: headers and progress through
 * host.sendToServiceJSBridge, the result through the ICallback, and most of these are posted to
 * the main thread. A call always reports its headers before its result.
 */
package com.syvonix.lib.applet.api.network

import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.WebViewCertHelper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.HttpTaskUtil
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ThreadUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MapUtils
import com.syvonix.lib.applet.utils.ReferrerUtils
import com.syvonix.lib.applet.utils.closeQuietly
import com.syvonix.lib.applet.utils.withProgressListener
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

internal class DownloadModuleHandler(
    private val host: Host
) {
    /**
     * Maps a request key to its call. It is written from the caller's thread and from OkHttp
     * callback threads, which is why a concurrent map is used.
     */
    private val downloadTasks = ConcurrentHashMap<String, Call>()

    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(host.activity, host.appConfig)
    }

    private val usrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(host.activity, host.appConfig)
    }

    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val finAppConfig = host.finAppConfig
        val finAppInfo = host.finAppInfo
        var filePath = param.optString("filePath")

        if (!filePath.isNullOrEmpty() && !filePath.startsWith("finfile://usr/")) {
            callback.fail("permission denied, open $filePath")
            return
        }

        val taskId = param.optString("taskId")
        // With no filePath the file goes to the temp dir, and with one it goes to the user dir.
        var dirPath: String = tempDirProvider.dirForWrite.absolutePath
        if (!filePath.isNullOrEmpty()) {
            dirPath = usrDirProvider.dirForWrite.absolutePath
        }

        if (TextUtils.isEmpty(dirPath)) {
            callback.onFail()
            return
        }
        if (!filePath.isNullOrEmpty() && !isInsideDir(dirPath, buildFileName("", filePath))) {
            callback.fail("permission denied, open $filePath")
            return
        }
        // A delegate handler takes over before any URL, timeout or domain checks run, so those
        // rules do not apply to it.
        val handler = findDelegatedHandler(event, finAppConfig)
        if (handler != null) {
            downloadByHandler(handler, finAppInfo, param, callback, taskId, filePath, dirPath)
            return
        }

        var url = param.optString("url")
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // A missing, zero or negative timeout becomes 60000 ms, which is then used for the
        // connect, read and write timeouts alike.
        var timeout = param.optLong("timeout")
        if (timeout <= 0L) {
            timeout = 60000L
        }

        if (!URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        val domainChecker = host.finContext().domainChecker
        if (domainChecker == null) {
            callback.onFail()
            return
        }

        val result = domainChecker.check(url)
        if (!result.isValid) {
            callback.illegalDomain(event, result)
            return
        }

        val header = param.optJSONObject("header")
        // Later puts win, so a request header overrides the app config header, which overrides the
        // default User-Agent for the same key.
        val headers = mutableMapOf("User-Agent" to UserAgentProvider.userAgent())
        headers.putAll(finAppConfig.header ?: emptyMap())
        val httpHeaders = OkHttpUtil.parse(header)
        headers.putAll(httpHeaders)

        val referer = ReferrerUtils.getReferer(finAppInfo)
        // A Referer is added only when no header matches it in any letter case and the referer is
        // non-empty.
        if (!MapUtils.containsKeyIgnoreCase(headers, "Referer") && referer.isNotEmpty())
            headers["Referer"] = referer

        // Profiling is on unless the caller passes false.
        val enableProfile = param.optBoolean("enableProfile", true)

        var metricsListener: NetworkMetricsListener? = null
        if (enableProfile) {
            metricsListener = NetworkMetricsListener()
        }

        val req = Request.Builder()
            .headers(Headers.of(headers))
            .url(url)
            .build()

        var builder = host.finContext().okHttpUtil.getOkHttpClient().newBuilder()
            .withProgressListener(object : ProgressListener {
                private var lastUpdate = 0L

                override fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean) {
                    // 使用 bytesWritten, totalBytes, done 来执行下载进度回调（调用回调前需判断距离上一次回调是否已经超过 200 ms）
                    if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                        return
                    }

                    lastUpdate = System.currentTimeMillis()

                    // 透出下载进度
                    if (!downloadTasks.containsKey(taskId)) {
                        return
                    }

                    val result = mutableMapOf<String, Any>("taskId" to taskId)
                    // Integer percent. For example, 512 of 2048 bytes gives 100*512/2048 = 25, and
                    // a total of 0 is divided as 1. An unknown length of -1 makes the result
                    // negative, and it is then clamped to 0.
                    var progress: Long = 100 * bytesWritten / if (totalBytes == 0L) 1L else totalBytes
                    if (progress < 0L) {
                        progress = 0
                    }

                    result["progress"] = progress
                    result["totalBytesWritten"] = bytesWritten
                    var contentLength = totalBytes

                    if (contentLength < 0L) {
                        contentLength = 0L
                    }

                    result["totalBytesExpectedToWrite"] = contentLength
                    host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(result), 0, null)
                }
            })
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addNetworkInterceptor(
                StethoInterceptor()
            )

        builder = HttpTaskUtil.configure(builder, finAppConfig, NetWorkAPI.DownloadFile)

        if (finAppConfig.isIgnoreWebviewCertAuth) {
            WebViewCertHelper.ignoreCertAuth(builder)
        }

        if (enableProfile) {
            // Profiled requests get their own one-connection pool with a 5-minute keep-alive,
            // together with the metrics listener.
            builder.eventListener(metricsListener!!).connectionPool(ConnectionPool(1, 5L, TimeUnit.MINUTES))
        }

        val client: OkHttpClient
        client = builder.build()
        val call = client.newCall(req)

        // Without a taskId, the current millisecond time is used as the map key, and abortTask can
        // only reach the call by that key.
        val requestKey = if (taskId.isNullOrEmpty()) {
            System.currentTimeMillis().toString()
        } else {
            taskId
        }

        downloadTasks[requestKey] = call

        call.enqueue(
            DownloadCallback(
                callback,
                event,
                requestKey,
                taskId,
                filePath,
                dirPath,
                enableProfile,
                metricsListener
            )
        )
    }

    /**
     * Copies the header and cookie fields first, then posts an onTaskHeadersReceived message to
     * the JS side on the main thread.
     */
    private fun postHeadersReceived(statusCode: Int, headers: CookieHeaders, taskId: String) {
        val header = headers.header
        val cookies = headers.cookies
        ThreadUtils.getMainHandler().post(Runnable {
            val result = JSONObject()
                .put("statusCode", statusCode)
                .put("taskId", taskId)
                .put("header", header)
                .put("cookies", cookies)
            host.sendToServiceJSBridge("onTaskHeadersReceived", "$result", 0, null)
        })
    }

    /**
     * Lets the delegate do the transfer and report a temp file. That file is then copied into
     * dirPath and reported the same way as a direct download.
     */
    private fun downloadByHandler(
        handler: IAppletNetWorkRequestHandler,
        info: FinAppInfo,
        param: JSONObject,
        callback: ICallback,
        taskId: String,
        filePath: String,
        dirPath: String
    ) {
        handler.getDownloadFileResult(
            info = info,
            param = param,
            resultDispatchCallback = object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override fun dispatchResult(
                    delegateResult: DelegateResult,
                    statusCode: Int,
                    tempFilePath: String?,
                    headers: Map<String, List<String>>?,
                    errMsg: String?
                ) {
                    // Any non-success result fails with the delegate's message, or an empty string
                    // when there is none.
                    if (delegateResult != DelegateResult.SUCCESS) {
                        callback.fail(errMsg ?: "")
                        return
                    }

                    if (tempFilePath.isNullOrEmpty()) {
                        callback.fail("downloadFile path is not empty")
                        return
                    }

                    try {
                        val tempFile = File(tempFilePath)
                        if (!tempFile.exists() || !tempFile.isFile) {
                            callback.fail("downloadFile is not exists")
                            return
                        }
                        val cookieHeaders = HeaderConverter.fromHeaders(headers ?: emptyMap())
                        postHeadersReceived(statusCode, cookieHeaders, taskId)
                        // The temp file's extension gets its dot back, so png becomes .png. It is
                        // ignored when filePath is set, because the user path then supplies the
                        // name.
                        val downloadFileName = buildFileName(tempFile.extension.let { if (it.isEmpty()) it else ".$it" }, filePath)
                        val targetFile = File(dirPath, downloadFileName)
                        // Overwrites any existing target. Kotlin's copyTo also creates missing
                        // parent directories for nested user paths.
                        tempFile.copyTo(targetFile, true)
                        val tempUrl = resolveFileUrl(targetFile, filePath)
                        postResult(tempUrl, statusCode, filePath, null, cookieHeaders, callback)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.fail(e.message ?: "")
                    }

                }
            },
            progressDispatchCallback = object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
                // Delegate progress is passed to the JS side on the main thread as it arrives,
                // without the 200 ms throttle used for direct downloads.
                override fun dispatchProgress(progressInfo: Map<String, Any?>) {
                    ThreadUtils.getMainHandler().post(object : Runnable {
                        override fun run() {
                            host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
                        }
                    })
                }
            })
    }

    /**
     * Sends the success result on the main thread. A null or blank path still ends in onFail
     * inside the runnable.
     */
    private fun postResult(tempFilePath: String?, statusCode: Int, filePath: String?, profile: Map<String, Any?>?, headers: CookieHeaders, callback: ICallback) {
        ThreadUtils.getMainHandler().post(
            DownloadSuccessRunnable(tempFilePath, statusCode, headers, filePath, profile, callback)
        )
    }

    /**
     * Builds the success JSON. A null path, which comes from a failed write or a missing file, is
     * turned into onFail here.
     */
    private class DownloadSuccessRunnable(
        val tempFilePath: String?,
        val statusCode: Int,
        val headers: CookieHeaders,
        val filePath: String?,
        val profile: Map<String, Any?>?,
        val callback: ICallback
    ) : Runnable {
        override fun run() {
            if (tempFilePath.isNullOrBlank()) {
                callback.onFail()
                return
            }
            try {
                val result = JSONObject()
                result.put("statusCode", statusCode)
                result.put("header", headers.header)
                result.put("cookies", headers.cookies)
                if (!filePath.isNullOrEmpty()) {
                    result.put("filePath", filePath)
                } else {
                    result.put("tempFilePath", tempFilePath)
                }
                if (profile != null) {
                    result.put("profile", JSONObject(profile))
                }
                callback.onSuccess(result)
            } catch (e: JSONException) {
                FLog.e("DownloadModuleHandler","downloadFile assemble result exception!")
                callback.onFail()
            }
        }
    }

    private fun buildFileName(fileExtension: String, usrFilePath: String): String {
        val fileName = "tmp_${MD5Utils.getMD5String(UUID.randomUUID().toString())}$fileExtension"
        return if (usrFilePath.isNotEmpty()) {
            usrFilePath.substringAfter("finfile://usr/")
        } else {
            fileName
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved before the prefix check.
     * Appending the separator means the base dir itself does not count as inside it. Any
     * IOException counts as outside.
     */
    private fun isInsideDir(dirPath: String, name: String): Boolean {
        return try {
            val base = File(dirPath).canonicalFile
            val target = File(base, name).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    private fun resolveFileUrl(file: File?, usrFilePath: String): String? {
        return if (file != null && file.exists()) {
            val fileName = "finfile://" + file.name
            if (usrFilePath.isNotEmpty()) usrFilePath else fileName
        } else {
            null
        }
    }

    /**
     * Cancels the call and unregisters it. Once removed, its later progress events are dropped by
     * the listener's containsKey check.
     */
    fun abortTask(taskId: String) {
        val call = downloadTasks[taskId]
        call?.cancel()
        downloadTasks.remove(taskId)
    }

    /**
     * Cancels every registered call and then empties the map.
     */
    fun abortAll() {
        for (task in downloadTasks) {
            task.value.cancel()
        }
        downloadTasks.clear()
    }

    /**
     * A handler is used only for the downloadFile event and only when it declares the DownloadFile
     * API as delegated. In all other cases null sends the request down the built-in OkHttp path.
     */
    private fun findDelegatedHandler(event: String, config: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler = NetWorkRequestLoader.loadRequestHandler(config.netWorkRequestHandlerClass)
        if (event == "downloadFile" && handler != null &&
            handler.isAPIDelegated(NetWorkAPI.DownloadFile)
        ) {
            return handler
        }
        return null
    }

    inner class DownloadCallback(
        private val callback: ICallback,
        private val event: String,
        private val requestKey: String,
        private val taskId: String,
        private val filePath: String,
        private val dirPath: String,
        private val enableProfile: Boolean,
        private val metricsListener: NetworkMetricsListener?
    ) : Callback {

        /**
         * Runs on an OkHttp thread. It posts the headers first, then streams the body to disk,
         * then posts the result and unregisters the call.
         */
        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            val headers = HeaderConverter.fromHeaders(HeaderConverter.toMapHeaders(response.headers()))
            postHeadersReceived(statusCode, headers, taskId)

            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            val file = try {

                val fileName = HttpTaskUtil.fileNameOf(response)
                // When no user path is given, the value from fileNameOf is appended after the
                // generated tmp_ name.
                val dstFileName = buildFileName(fileName, filePath)
                val file = File(dirPath, dstFileName).apply {
                    // Creates the parent directories so nested user paths such as a/b.txt can be
                    // written.
                    parentFile?.mkdirs()
                }

                inputStream = response.body()!!.byteStream()
                outputStream = FileOutputStream(file)

                // Copies the body in 4 KiB chunks.
                val buffer = ByteArray(4 * 1024)
                var nRead: Int = 0
                // The lambda stores the read count in nRead and returns it, so the loop stops at
                // the -1 end-of-stream marker. A null stream also yields -1.
                while ({ nRead = inputStream?.read(buffer) ?: -1; nRead }() >= 0) {
                    outputStream.write(buffer, 0, nRead)
                }

                outputStream.flush()

                file

            } catch (e: IOException) {
                // An I/O error leaves file as null, which is later reported as onFail instead of a
                // partial success.
                null
            } finally {
                // Both streams are closed whether the copy succeeded or failed.
                closeQuietly(inputStream, outputStream)
            }

            var profile: Map<String, Any?>? = null
            if (enableProfile) {
                // Metrics are read only after the body has been fully read, so they cover the
                // whole transfer.
                profile = metricsListener?.getMetrics(host.activity)
            }

            val localFilePath = resolveFileUrl(file, filePath)
            postResult(localFilePath, statusCode, filePath, profile, headers, callback)
            // The call is removed only after the result is posted, and progress for this task
            // stops from here on.
            downloadTasks.remove(requestKey)
        }

        /**
         * Sends the failure to the main thread and unregisters the call.
         */
        override fun onFailure(call: Call, e: IOException) {
            ThreadUtils.getMainHandler().post(DownloadFailureRunnable(e, call))
            downloadTasks.remove(requestKey)
        }

        inner class DownloadFailureRunnable(val e: IOException, val call: Call) :
            Runnable {
            override fun run() {
                // The order of these checks matters. An unknown host is reported even when the
                // call was also cancelled, a cancelled call such as one from abortTask reports
                // abort, and timeouts, unverified SSL peers and other I/O errors are handled after
                // that.
                if (e is UnknownHostException) {
                    callback.unknownHost("downloadFile:fail download fail:")
                } else if (call.isCanceled) {
                    callback.fail("abort")
                } else if (e is SocketTimeoutException) {
                    callback.fail("fail:time out")
                } else if (e is SSLPeerUnverifiedException) {
                    callback.onFail(apiFail(event, e))
                } else {
                    callback.fail(e.message ?: "")
                }

                FLog.e("DownloadModuleHandler","download onFailure : ${e.localizedMessage}")
            }

        }

    }
}
