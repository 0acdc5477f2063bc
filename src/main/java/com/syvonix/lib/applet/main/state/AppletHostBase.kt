package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.launch.RemoteAppletLauncher

abstract class AppletHostBase(protected val host: Host) {

    /**
     * Launches with the applet's info from the store, for the applet type in its FinAppInfo.
     */
    open fun onLaunch() {
        RemoteAppletLauncher(host, host.getAppletLoader()).onLaunch()
    }
}
