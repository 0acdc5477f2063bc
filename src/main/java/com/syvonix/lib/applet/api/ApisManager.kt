package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.main.host.Host

/**
 * The registry of the native APIs that an applet's pages call by name.
 */
class ApisManager(val host: Host)
