/*
 * Picks a launcher for the applet in host.finAppInfo and records how its launch went in a
 * LaunchState, which launchers mark through host.getAppletLoader(). load first checks whether
 * appPath is set, then branches on the type parsed from appType; for a release applet the store
 * database chooses between the cached and the remote route. The loader is also the
 * AppletEventCallback handed to launchers, and its send only logs each event.
 */
package com.syvonix.lib.applet.main.launch

import android.content.Intent
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.store.StoreDatabase

/**
 * Starts the launch that suits the applet and keeps its state.
 */
class AppletLoader(private val host: Host) : AppletEventCallback {

    private val launchState = LaunchState()

    fun getLaunchState() = launchState

    /**
     * An applet whose package is given launches from it; others launch from the store by type.
     */
    fun load() {
        val info = host.finAppInfo
        // A null or empty appPath falls through to the type-based choice; any other value takes
        // the local route and skips the store lookups below.
        if (!info.appPath.isNullOrEmpty()) {
            LocalAppletLauncher(host, this).onLaunch()
            return
        }
        when (FinAppletType.parse(info.appType)) {
            FinAppletType.TRIAL -> TrialAppletLauncher(host)
            FinAppletType.REVIEW -> PreviewAppletLauncher(host)
            FinAppletType.TEMPORARY -> SharedAppletLauncher(host)
            FinAppletType.DEVELOPMENT, FinAppletType.REMOTE_DEBUG -> DevAppletLauncher(host)
            FinAppletType.RELEASE ->
                if (StoreDatabase.getInstance(host.activity.application).appletStore.getById(info.appId) != null) {
                    CachedAppletLauncher(host)
                } else {
                    RemoteAppletLauncher(host, this).onLaunch()
                }
        }
    }

    /**
     * True once AppletLoaderBase.finishLoad has shown the pages; a failed launch leaves it false.
     */
    fun isLoaded() = launchState.isPageReady()

    /**
     * The loading layout keeps a parent until finishLoad removes it from the root layout, so this
     * turns false once the pages are shown.
     */
    fun isLoadingShown() = host.getLoadingLayout().parent != null

    /**
     * Changes host.finAppInfo in place, copying only startParams from the given info, and returns
     * that same host object.
     */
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

        /**
         * Only onFailed sets this flag, and nothing in LaunchState clears it, reset included.
         */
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
