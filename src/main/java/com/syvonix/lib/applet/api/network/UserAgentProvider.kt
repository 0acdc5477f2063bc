/*
 * Returns the user agent string supplied by RequestModuleHandler.getUserAgent.
 */
package com.syvonix.lib.applet.api.network

object UserAgentProvider {
    fun userAgent(): String = RequestModuleHandler.getUserAgent()
}
