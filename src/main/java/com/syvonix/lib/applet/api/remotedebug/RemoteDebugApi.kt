/*
 * Handles startRemoteDebugMiniProgram by passing the request's qrCode to a navigate-module
 * handler, and defers the start while the host is not resumed. A missing or empty qrCode fails at
 * once, and a resumed host starts immediately. Otherwise the code waits in pendingQrCode, and
 * onResume posts the start on the main thread half a second later. Each post uses this object as
 * its token, so onDestroy can remove any that have not run and clear the waiting code.
 */
package com.syvonix.lib.applet.api.remotedebug

import android.os.SystemClock
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.openapi.AppletNavigateModuleHandler
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject

class RemoteDebugApi(private val host: Host) : BaseApi(host.activity) {
    private var pendingQrCode: String? = null
    private val appletNavigateModuleHandler by lazy { AppletNavigateModuleHandler(host) }

    private fun startRemoteDebug(event: String, param: JSONObject, callback: ICallback) {
        // optString returns an empty string for a missing key, so the missing and empty cases both
        // become null here.
        val qrCode = param.optString("qrCode").takeIf { it.isNotEmpty() }
        if (qrCode == null) {
            callback.onFail(apiFail(event))
            return
        }
        if (!host.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // A later request while not resumed overwrites this one, so only the last code is
            // started.
            pendingQrCode = qrCode
            return
        }
        appletNavigateModuleHandler.startRemoteDebug(qrCode, null)
    }

    override fun apis(): Array<String> {
        return arrayOf("startRemoteDebugMiniProgram")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "startRemoteDebugMiniProgram" -> startRemoteDebug(event, param, callback)
        }
    }

    override fun onDestroy() {
        pendingQrCode = null
        ThreadUtils.getMainHandler().removeCallbacksAndMessages(this)
    }

    override fun onResume() {
        // Clearing before posting keeps a second resume from starting the same code again.
        pendingQrCode?.let {
            pendingQrCode = null
            // Starts 500 ms after resume on the main thread, unless the host is destroyed first.
            ThreadUtils.getMainHandler().postAtTime({ appletNavigateModuleHandler.startRemoteDebug(it, null) }, this, SystemClock.uptimeMillis() + 500L)
        }
    }
}
