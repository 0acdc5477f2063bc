package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.host.Host

abstract class AppletHostBase(protected val host: Host) {

    open fun onLaunch() {
    }
}
