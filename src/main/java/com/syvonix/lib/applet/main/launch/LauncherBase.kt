/*
 * Common parent for host-built launchers; it adds nothing beyond AppletHostBase.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AppletHostBase

abstract class LauncherBase(host: Host) : AppletHostBase(host)
