package com.syvonix.lib.applet.main.launch

import android.content.Intent
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Starts the launch that suits the applet and keeps its state.
 */
class AppletLoader(private val host: Host) : AppletEventCallback {

    private val launchState = LaunchState()

    fun getLaunchState() = launchState

    fun load() {
        LocalAppletLauncher(host, this).onLaunch()
    }

    fun isLoaded() = launchState.isPageReady()

    fun isLoadingShown() = host.getLoadingLayout().parent != null

    fun mergeAppInfo(finAppInfo: FinAppInfo): FinAppInfo = host.finAppInfo.also {
        it.startParams = finAppInfo.startParams
    }

    fun onNewIntent(intent: Intent) {
        host.finContext().onAppHotLaunchStart()
    }

    override fun send(event: String, success: Boolean, data: Map<String, Any?>?) {
        FLog.d("AppletLoader", "${host.appId} $event $success ${data.orEmpty()}")
    }

    class LaunchState {
        private var loaded = false
        private var failed = false
        private var finished = false

        fun needsRecreate() = failed

        fun reset() {
            finished = false
        }

        fun isPageReady() = loaded

        fun onLaunchFinished() {
            finished = true
        }

        internal fun onLoaded() {
            loaded = true
        }

        internal fun onFailed() {
            failed = true
        }
    }
}
