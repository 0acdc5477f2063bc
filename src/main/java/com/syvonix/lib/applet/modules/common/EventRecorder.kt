/*
 * Sends applet events as JSON POST requests to a server's runtime/event/report path. Each public
 * method names one event and passes the shared fields plus event-specific pairs to report. report
 * builds the body with the shared Gson instance and queues the call on one lazily built OkHttp
 * client. Calls return at once: failures are only logged, and responses are closed unread.
 */
package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Single shared instance for callers.
 */
val eventRecorder = EventRecorder()

/**
 * Reports an applet's usage events to the store they belong to.
 */
class EventRecorder {

    // Built on the first report and reused afterwards, so all reports share one client and its
    // connection pool.
    private val client by lazy { OkHttpClient() }

    fun recordAppletStart(
        appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, time: Long, from: String?
    ) = report(apiServer, "appletStart", appId, version, sequence, frameworkVersion, groupId, time,
        "isGray" to isGray, "from" to from)

    fun recordDomContentLoaded(
        appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, viewId: String, path: String, time: Long, duration: Long
    ) = report(apiServer, "domContentLoaded", appId, version, sequence, frameworkVersion, groupId, time,
        "isGray" to isGray, "viewId" to viewId, "path" to path, "duration" to duration)

    fun recordElementClick(
        appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, time: Long, scene: String, latestScene: String, elementId: String,
        elementName: String, elementContent: String, elementType: String
    ) = report(apiServer, "elementClick", appId, version, sequence, frameworkVersion, groupId, time, "isGray" to isGray,
        "scene" to scene, "latestScene" to latestScene, "elementId" to elementId, "elementName" to elementName,
        "elementContent" to elementContent, "elementType" to elementType)

    // Reports a failed request as requestFailed. organId is sent as groupId, and appletId is sent
    // as appId.
    fun record(
        appletId: String, appletVersion: String, sequence: Int, isPreview: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, url: String, desc: String, time: Long
    ) = report(apiUrl, "requestFailed", appletId, appletVersion, sequence, frameworkVersion, organId, time,
        "isPreview" to isPreview, "url" to url, "desc" to desc)

    private fun report(
        apiServer: String, event: String, appId: String, version: String, sequence: Int, frameworkVersion: String,
        groupId: String, time: Long, vararg detail: Pair<String, Any?>
    ) {
        // A blank server drops the event without any request or log.
        if (apiServer.isBlank()) return
        // Adding the detail pairs to the map gives one flat object. A detail key equal to a base
        // key replaces the base value, because the later pair wins.
        val body = gSon.toJson(mapOf("event" to event, "appId" to appId, "version" to version, "sequence" to sequence,
            "frameworkVersion" to frameworkVersion, "groupId" to groupId, "time" to time) + detail)
        // Trailing slashes are trimmed, so a server given with or without one gets exactly one
        // slash before runtime/event/report.
        val request = Request.Builder().url(apiServer.trimEnd('/') + "/runtime/event/report")
            .post(RequestBody.create(MediaType.get("application/json"), body)).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.w("EventRecorder", "report $event failed", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Closed to release the connection. The status and body are not checked, so a
                // server error also ends here.
                response.close()
            }
        })
    }
}
