package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host

/**
 * The HTTP client of one applet's network APIs.
 */
class OkHttpUtil(private val host: Host)
