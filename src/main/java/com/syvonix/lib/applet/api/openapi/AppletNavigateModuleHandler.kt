/*
 * Opens a remote debug WebSocket to an address read from a scanned code and registers the applet
 * on it. startRemoteDebug builds an OkHttp request from the trimmed string, closes any socket kept
 * from an earlier call, and opens a new one. On open, the listener sends a register message
 * carrying the host's appId and appType. The optional callback gets true on open, or false when
 * the address cannot be parsed or the connection fails.
 */
package com.syvonix.lib.applet.api.openapi

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The remote debug QR code holds the debug server address (ws(s):// or http(s)://).
 */
class AppletNavigateModuleHandler(private val host: Host) {

    private var webSocket: WebSocket? = null

    fun startRemoteDebug(qrCode: String, callback: ((Boolean) -> Unit)?) {
        // Request.Builder.url throws IllegalArgumentException for an address it cannot parse; then
        // the existing socket is left untouched.
        val request = try {
            Request.Builder().url(qrCode.trim()).build()
        } catch (e: IllegalArgumentException) {
            FLog.e(TAG, "invalid remote debug address: $qrCode", e)
            callback?.invoke(false)
            return
        }
        // Only one debug connection is kept: the earlier socket is closed with the normal-closure
        // code 1000 before the new one replaces it.
        webSocket?.close(1000, null)
        webSocket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val hello = JSONObject()
                    .put("type", "register")
                    .put("appId", host.appId)
                    .put("appType", host.finAppInfo.appType)
                webSocket.send(hello.toString())
                callback?.invoke(true)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.e(TAG, "remote debug connection failed: ${request.url()}", t)
                callback?.invoke(false)
            }
        })
    }

    companion object {
        private const val TAG = "AppletNavigateModuleHandler"
    }
}
