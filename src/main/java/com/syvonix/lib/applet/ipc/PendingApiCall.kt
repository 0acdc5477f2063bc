/*
 * Pairs an API name with the action to run against a server.
 */
package com.syvonix.lib.applet.ipc

data class PendingApiCall(val apiName: String, val api: (IFinAppAidlServer) -> Unit)
