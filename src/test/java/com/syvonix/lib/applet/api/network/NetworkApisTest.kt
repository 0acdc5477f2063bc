/*
 * Checks the network APIs of an applet against a local JDK HttpServer whose handlers echo
 * requests, return bytes, stream chunks, stall and serve a file. FinAppClient is given two classes
 * by name: Delegate, which can take over requests while its companion flag is on, and Config,
 * which stamps each OkHttp client with the API name. await issues a call with a fresh callback id,
 * and answer steps the main looper until that id is answered. Every new script seen meanwhile is
 * kept in scripts, from which events pulls task events such as progress or chunks. tearDown turns
 * the delegate off and stops the server.
 */
package com.syvonix.lib.applet.api.network

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkConfigHandler
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.service.domain.DomainChecker
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class NetworkApisTest {

    /**
     * Only the class name reaches the config, so the test steers this class through its companion
     * flag instead of an instance.
     */
    class Delegate : IAppletNetWorkRequestHandler {
        /**
         * Only plain requests are taken over, and only while enabled is set.
         */
        override fun isAPIDelegated(api: NetWorkAPI) = enabled && api == NetWorkAPI.Request

        override fun getRequestResult(finAppInfo: FinAppInfo, param: JSONObject, resultDispatchCallback: IAppletNetWorkRequestHandler.ResultDispatchCallback,
                                      chunkedDispatchCallback: IAppletNetWorkRequestHandler.ChunkedDispatchCallback) =
            resultDispatchCallback.dispatchResult(DelegateResult.SUCCESS, 201, "by app ${param.optString("url")}", mapOf("X-App" to listOf("1")), null)

        override fun getDownloadFileResult(info: FinAppInfo, param: JSONObject, resultDispatchCallback: IAppletNetWorkRequestHandler.ResultDispatchCallback,
                                           progressDispatchCallback: IAppletNetWorkRequestHandler.ProgressDispatchCallback) = Unit

        companion object {
            var enabled = false
        }
    }

    class Config : IAppletNetWorkConfigHandler {
        /**
         * Each client gets an interceptor that adds X-Config with the API's name, such as
         * "UploadFile".
         */
        override fun configure(api: NetWorkAPI, builder: OkHttpClient.Builder) {
            builder.addInterceptor { it.proceed(it.request().newBuilder().header("X-Config", api.name).build()) }
        }
    }

    private lateinit var host: AppHost
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Grows across all await and answer calls in a test; it is never cleared.
     */
    private val scripts = mutableListOf<String>()
    /**
     * Counter used to give each await its own callback id: cb1, cb2 and so on.
     */
    private var calls = 0

    @Before
    fun setUp() {
        // Port 0 picks a free port. The cached pool keeps the stalled /slow handler from holding
        // up the other handlers.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/echo") { ex ->
                val echo = JSONObject().put("method", ex.requestMethod).put("body", ex.requestBody.readBytes().toString(Charsets.UTF_8))
                // getFirst yields null for a missing header, and org.json's put with null removes
                // the key, so a missing header is absent from the echo.
                listOf("Content-Type", "User-Agent", "Referer", "X-Test", "X-Config").forEach { echo.put(it, ex.requestHeaders.getFirst(it)) }
                val bytes = echo.toString().toByteArray()
                // Lets tests check the cookies list and the header map of the answer.
                ex.responseHeaders.add("Set-Cookie", "a=1")
                ex.responseHeaders.add("X-Reply", "yes")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            createContext("/bytes") { ex -> ex.sendResponseHeaders(200, 3); ex.responseBody.use { it.write(byteArrayOf(1, -1, 65)) } }
            createContext("/chunks") { ex ->
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { out -> out.write("ab".toByteArray()); out.flush(); Thread.sleep(200); out.write("cd".toByteArray()) }
            }
            // Waits 1.5 s and then replies 204 with no body, longer than the 300 ms timeout used
            // below.
            createContext("/slow") { ex -> Thread.sleep(1500); ex.sendResponseHeaders(204, -1); ex.close() }
            // The declared length 10 matches the 10 bytes of "hello file".
            createContext("/file.txt") { ex -> ex.sendResponseHeaders(200, 10); ex.responseBody.use { it.write("hello file".toByteArray()) } }
            start()
        }
        base = "http://127.0.0.1:${server.address.port}"
        bindMainProcessService()
        // The handler classes are passed by name before the applet opens.
        FinAppClient.init(app, FinAppConfig().apply {
            netWorkRequestHandlerClass = Delegate::class.java.name
            netWorkConfigHandlerClass = Config::class.java.name
        }, null)
        host = open(offlineApplet()).getAppHost()
    }

    @After
    fun tearDown() {
        // The flag is static, so it is cleared so later tests are not delegated.
        Delegate.enabled = false
        server.stop(0)
    }

    /**
     * Calls an API whose answer comes later, keeping every script the service is sent meanwhile.
     */
    private fun await(event: String, params: String): JSONObject = "cb${++calls}".let { id -> answer(id) { bridge(host).invokeHandler(event, params, id) } }

    private fun answer(id: String, start: () -> Unit = {}): JSONObject {
        // Records the script present before start, so an older answer is not mistaken for a new
        // one.
        val web = web(host.appService)
        val looper = shadowOf(Looper.getMainLooper())
        var last = web.lastEvaluatedJavascript
        start()
        // At most 4000 rounds, sleeping 2 ms whenever the looper is idle, before giving up.
        repeat(4000) {
            val script = web.lastEvaluatedJavascript
            // Compares by identity, so a new script with the same text still counts as new.
            if (script != null && script !== last) {
                last = script
                scripts += script
                // Any other script, such as a task event, is kept for events and polling goes on.
                if (script.startsWith("ServiceJSBridge.invokeCallbackHandler(\"$id\", ")) return JSONObject(script.substringAfter(", ").removeSuffix(")"))
            }
            // Runs a single queued task at a time so that each script it evaluates can be seen.
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
        }
        throw AssertionError("no answer to $id")
    }

    /**
     * The second argument of subscribeHandler is a JSON string. Wrapping the arguments in brackets
     * parses them as an array, and that string is then parsed again as the event.
     */
    private fun events(name: String) = scripts.filter { it.startsWith("ServiceJSBridge.subscribeHandler(\"$name\"") }
        .map { JSONObject(JSONArray("[" + it.substringAfter("(").removeSuffix(")") + "]").getString(1)) }

    /**
     * Values that are JSONObjects nest as objects in the resulting text.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JSONObject(pairs.toMap()).toString()

    @Test
    fun requestSendsTheCallersHeadersAndAnswersTheReplyWithItsProfile() {
        // The form body and the caller's headers must reach the server unchanged.
        val answer = await("request", json("url" to "$base/echo", "method" to "POST", "data" to "a=1", "taskId" to "t1",
            "header" to JSONObject().put("Content-Type", "application/x-www-form-urlencoded").put("X-Test", "1")))
        assertEquals(200, answer.getInt("statusCode"))
        val echo = JSONObject(answer.getString("data"))
        assertEquals("POST", echo.getString("method"))
        assertEquals("a=1", echo.getString("body"))
        assertEquals("application/x-www-form-urlencoded", echo.getString("Content-Type"))
        assertEquals("1", echo.getString("X-Test"))
        // Without a caller User-Agent, a browser-style one for Android is sent.
        assertTrue(echo.getString("User-Agent").startsWith("Mozilla/5.0 (Linux; Android"))
        // The Referer is built from the appId, which is "demo".
        assertEquals("https://demo/page-frame.html", echo.getString("Referer"))
        // Header names in the answer are expected as "X-reply", not as the server wrote them.
        assertEquals("yes", answer.getJSONObject("header").getString("X-reply"))
        assertEquals("a=1", answer.getJSONArray("cookies").getString(0))
        val profile = answer.getJSONObject("profile")
        assertEquals("127.0.0.1", profile.getString("peerIP"))
        // Timing stamps must be set, and the response must end no earlier than it started.
        assertTrue(profile.getLong("fetchStart") > 0 && profile.getLong("responseEnd") >= profile.getLong("responseStart"))
        // Exactly one headers-received event is expected, carrying the caller's taskId.
        assertEquals("t1", events("onTaskHeadersReceived").single().getString("taskId"))
    }

    @Test
    fun profileRttWithoutANameLookupCountsFromTheCallStart() {
        val call = OkHttpClient().newCall(Request.Builder().url(base).build())
        // Only callStart and responseHeadersStart are reported, with no DNS phase. rtt must still
        // come out in range, counted from the call start.
        val metrics = NetworkMetricsListener().apply { callStart(call); responseHeadersStart(call) }.getMetrics(app)
        assertTrue(metrics.toString(), metrics["rtt"] as Long in 0..5000)
    }

    @Test
    fun aTooLargeReplyIsAnsweredOnTheMainThread() {
        // Registered on the running server and sends 7 << 20 bytes, which is 7 MiB.
        server.createContext("/big") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(ByteArray(7 shl 20)) } }
        var thread: Thread? = null
        // Calls the handler directly, bypassing the bridge, so the thread of the failure callback
        // can be seen.
        RequestModuleHandler(host).request("request", JSONObject(json("url" to "$base/big")), object : ICallback {
            override fun onSuccess(result: JSONObject?) = Unit
            override fun onFail() = Unit
            override fun onFail(result: JSONObject?) { thread = Thread.currentThread() }
            override fun startActivity(intent: Intent) = Unit
        })
        // The failure arrives asynchronously, and waitFor keeps idling the looper until it does.
        waitFor { thread != null }
        assertSame(Looper.getMainLooper().thread, thread)
    }

    @Test
    fun responseTypesAndChunks() {
        // arraybuffer data comes back as signed byte values, so 255 shows as -1.
        assertEquals("[1, -1, 65]", await("request", json("url" to "$base/bytes", "responseType" to "arraybuffer")).getString("data"))
        assertEquals("hello file", await("request", json("url" to "$base/file.txt", "responseType" to "text")).getString("data"))
        // With chunking on, the final answer carries empty data and the body arrives in chunk
        // events.
        assertEquals("", await("request", json("url" to "$base/chunks", "enableChunked" to true, "taskId" to "c")).getString("data"))
        val chunks = events("onTaskChunkReceived")
        // The first chunk is "ab" as bytes 97 and 98.
        assertEquals("[97, 98]", chunks.first().getString("data"))
        // The last chunk event is flagged as the last.
        assertTrue(chunks.last().getBoolean("isLastChunk"))
        assertTrue(chunks.all { it.getString("taskId") == "c" })
    }

    @Test
    fun timeoutAbortAndIllegalDomainFailTheRequest() {
        // A 300 ms timeout against the 1.5 s handler fails with "time out".
        assertEquals("time out", await("request", json("url" to "$base/slow", "timeout" to 300)).getString("errMsg"))
        bridge(host).invokeHandler("request", json("url" to "$base/slow", "taskId" to "t2"), "slow")
        // Aborting by taskId makes the pending request answer "abort".
        bridge(host).invokeHandler("taskAbort", json("type" to "request", "taskId" to "t2"), "abort")
        assertEquals("abort", answer("slow").getString("errMsg"))
        // No script answering the "abort" callback id is expected among those kept while awaiting
        // "slow".
        assertFalse(scripts.any { it.contains("\"abort\", ") })
        host.finContext().domainChecker = DomainChecker(listOf("example.com"))
        assertEquals("request:fail url not in domain list $base/echo", call(host, "request", json("url" to "$base/echo")).getString("errMsg"))
        assertEquals("downloadFile:fail url not in domain list $base/file.txt", call(host, "downloadFile", json("url" to "$base/file.txt")).getString("errMsg"))
    }

    @Test
    fun theAppsHandlerTakesOverRequests() {
        Delegate.enabled = true
        // The delegate answers in place of the server, so the echo handler is never reached.
        val answer = await("request", json("url" to "$base/echo"))
        assertEquals(201, answer.getInt("statusCode"))
        assertEquals("by app $base/echo", answer.getString("data"))
        assertEquals("1", answer.getJSONObject("header").getString("X-App"))
    }

    @Test
    fun downloadFileWritesTempOrUserFilesWithProgress() {
        val temp = await("downloadFile", json("url" to "$base/file.txt", "taskId" to "d1"))
        assertEquals(200, temp.getInt("statusCode"))
        val tempPath = temp.getString("tempFilePath")
        // A download without filePath gets a tmp_ name with 32 hex digits, keeping the .txt
        // extension of the URL.
        assertTrue(tempPath, Regex("finfile://tmp_[0-9a-f]{32}\\.txt").matches(tempPath))
        assertEquals("hello file", File(host.appConfig.getLocalFileAbsolutePath(app, tempPath)).readText())
        val progress = events("onTaskProgressUpdate").last()
        // The last progress event reports 100 percent of the 10 bytes.
        assertEquals(100, progress.getInt("progress"))
        assertEquals(10, progress.getInt("totalBytesExpectedToWrite"))
        // With filePath under usr, missing parent directories are created and filePath is returned
        // instead of tempFilePath.
        val usr = await("downloadFile", json("url" to "$base/file.txt", "filePath" to "finfile://usr/d/a.txt"))
        assertEquals("finfile://usr/d/a.txt", usr.getString("filePath"))
        assertEquals("hello file", File(host.appConfig.getLocalFileAbsolutePath(app, "finfile://usr/d/a.txt")).readText())
        // A target outside usr is refused, and this errMsg carries no API prefix.
        assertEquals("permission denied, open finfile://x.txt", call(host, "downloadFile", json("url" to "$base/file.txt", "filePath" to "finfile://x.txt")).getString("errMsg"))
    }

    @Test
    fun uploadFilePostsTheFileAsMultipart() {
        // The file is written straight to disk, creating usr if needed.
        File(host.appConfig.getLocalFileAbsolutePath(app, "finfile://usr/up.txt")).apply { parentFile!!.mkdirs() }.writeText("upload me")
        val answer = await("uploadFile", json("url" to "$base/echo", "filePath" to "finfile://usr/up.txt", "name" to "doc", "formData" to JSONObject().put("k", "v")))
        assertEquals(200, answer.getInt("statusCode"))
        val echo = JSONObject(answer.getString("data"))
        // The upload client went through the Config interceptor.
        assertEquals("UploadFile", echo.getString("X-Config"))
        assertEquals("https://demo/page-frame.html", echo.getString("Referer"))
        val body = echo.getString("body")
        // The file goes in a part named by name with its own file name, and formData adds further
        // parts.
        assertTrue(body, body.contains("name=\"doc\"; filename=\"up.txt\"") && body.contains("upload me") && body.contains("name=\"k\""))
        // A missing file fails before anything is sent.
        assertEquals("uploadFile:fail file not found finfile://usr/none.txt", call(host, "uploadFile", json("url" to "$base/echo", "filePath" to "finfile://usr/none.txt")).getString("errMsg"))
    }

    @Test
    fun requestCacheKeepsDataUntilMaxAge() {
        val now = System.currentTimeMillis()
        assertEquals("putRequestCache:ok", call(host, "putRequestCache", json("cacheId" to "a", "createTime" to now, "maxAge" to 60_000, "data" to "fresh", "ruleId" to "r")).getString("errMsg"))
        // createTime is 60001 ms in the past with a maxAge of 60000, so it is stale by 1 ms.
        call(host, "putRequestCache", json("cacheId" to "b", "createTime" to now - 60_001, "maxAge" to 60_000, "data" to "stale"))
        assertEquals("fresh", call(host, "getRequestCache", json("cacheId" to "a")).getJSONObject("data").getString("data"))
        val stale = call(host, "getRequestCache", json("cacheId" to "b")).getJSONObject("data")
        // getString throws when ruleId is missing, so the pair asserts that ruleId is present
        // while the stale data is dropped.
        assertEquals("r" to false, stale.getString("ruleId").let { "r" } to stale.has("data"))
        // A put without data is refused.
        assertEquals("putRequestCache:fail data is invalid", call(host, "putRequestCache", json("cacheId" to "c")).getString("errMsg"))
        call(host, "removeRequestCache", json("cacheId" to "a"))
        // A removed entry yields an empty data object.
        assertEquals(0, call(host, "getRequestCache", json("cacheId" to "a")).getJSONObject("data").length())
        call(host, "clearRequestCaches")
        // clearRequestCaches drops the remaining entry b as well.
        assertEquals(0, call(host, "getRequestCache", json("cacheId" to "b")).getJSONObject("data").length())
    }
}
