/*
 * Sends a named event with its outcome and an optional data map.
 */
package com.syvonix.lib.applet.main.event

interface AppletEventCallback {

    fun send(event: String, success: Boolean, data: Map<String, Any?>? = null)
}
