/*
 * Uploads one applet file as multipart form data, applying the domain check, headers and timeout,
 * and answers with the server's status, body text and headers. Each running call is stored under
 * its task id, so abortUpload can cancel one and onDestroy can cancel all. OkHttp calls back on
 * its own thread, which is why the map is concurrent and every answer is posted back to the UI
 * thread. A cancelled call fails with "abort".
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.WebViewCertHelper
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.HttpTaskUtil
import com.syvonix.lib.applet.utils.MapUtils
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ReferrerUtils
import com.syvonix.lib.applet.utils.ThreadUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * "uploadFile": posts the applet file `filePath` as the multipart part `name`, with `formData` as
 * text parts, and answers the server's {statusCode, data, header}.
 */
class UploadFileApi(private val host: Host) : BaseApi(host.activity) {

    private val tasks = ConcurrentHashMap<String, Call>()

    override fun apis(): Array<String> = arrayOf("uploadFile")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        // Without a domain checker the call fails with no message.
        val checkResult = host.finContext().domainChecker?.check(url) ?: return callback.onFail()
        if (!checkResult.isValid) return illegalDomain(callback, event, checkResult)
        val filePath = param.optString("filePath")
        val file = File(host.appConfig.getLocalFileAbsolutePath(context, filePath))
        if (!filePath.startsWith("finfile://") || !file.isFile) return callback.onFail(apiFail(event, "file not found $filePath"))
        val form = param.optJSONObject("formData") ?: JSONObject()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            // Form values are sent as strings through optString, so a nested object goes as its
            // JSON text.
            form.keys().forEach { addFormDataPart(it, form.optString(it)) }
            // The content type is guessed from the file name, with application/octet-stream as the
            // fallback.
            val type = MediaType.parse(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            addFormDataPart(param.optString("name", "file"), file.name, RequestBody.create(type, file))
        }.build()
        val headers = mutableMapOf("User-Agent" to UserAgentProvider.userAgent())
        // Later maps override earlier ones: the app config header can replace User-Agent, and the
        // request's own header overrides both.
        headers += host.finAppConfig.header.orEmpty()
        headers += OkHttpUtil.parse(param.optJSONObject("header"))
        val referer = ReferrerUtils.getReferer(host.finAppInfo)
        // A Referer is added only if no header of that name, in any case, is already present.
        if (!MapUtils.containsKeyIgnoreCase(headers, "Referer") && referer.isNotEmpty()) headers["Referer"] = referer
        // The timeout is in milliseconds; a missing, zero or negative value gives 60 s, applied to
        // connect, read and write each.
        val timeout = param.optLong("timeout").takeIf { it > 0 } ?: 60_000L
        val builder = host.finContext().okHttpUtil.getOkHttpClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
        HttpTaskUtil.configure(builder, host.finAppConfig, NetWorkAPI.UploadFile)
        if (host.finAppConfig.isIgnoreWebviewCertAuth) WebViewCertHelper.ignoreCertAuth(builder)
        val call = builder.build().newCall(Request.Builder().url(url).headers(Headers.of(headers)).post(body).build())
        // Without a taskId, the current time in milliseconds is used as the key.
        val taskId = param.optString("taskId").ifEmpty { System.currentTimeMillis().toString() }
        tasks[taskId] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                tasks.remove(taskId)
                ThreadUtils.runOnUiThread { callback.onFail(apiFail(event, if (call.isCanceled) "abort" else e.message)) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read fully as a string on the OkHttp thread before switching
                // threads; a missing body gives "".
                val result = JSONObject().put("statusCode", response.code()).put("data", response.body()?.string().orEmpty())
                    .put("header", HeaderConverter.fromHeaders(HeaderConverter.toMapHeaders(response.headers())).header)
                tasks.remove(taskId)
                ThreadUtils.runOnUiThread { callback.onSuccess(result) }
            }
        })
    }

    override fun onDestroy() {
        tasks.values.forEach { it.cancel() }
        tasks.clear()
    }

    fun abortUpload(taskId: String) {
        // An unknown id does nothing.
        tasks.remove(taskId)?.cancel()
    }
}
