package com.syvonix.lib.applet.sdk.event.handler

/** A hook the host answers by name (e.g. "customGetSurface" with a map id). */
fun interface FinEventHandler {
    fun customInvoke(name: String, arg: Any?): Any?
}
