/*
 * Starts launching as soon as it is built, through the inherited onLaunch.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.host.Host

class DevAppletLauncher(host: Host) : LauncherBase(host) {
    init {
        onLaunch()
    }
}
