package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.host.Host

class CachedAppletLauncher(host: Host) : LauncherBase(host) {
    init {
        // Construction alone starts the launch; there is no separate start call.
        onLaunch()
    }
}
