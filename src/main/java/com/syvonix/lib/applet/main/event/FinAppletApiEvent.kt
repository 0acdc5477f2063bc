/*
 * An API call's name, raw parameter, callback flags and the handler that runs it.
 */
package com.syvonix.lib.applet.main.event

class FinAppletApiEvent(
    val name: String,
    val param: String?,
    val needCallback: Boolean,
    val needSignal: Boolean,
    val handler: FinAppletApiEventHandler
)
