package com.syvonix.lib.applet.main.load

/**
 * A task's outcome: it succeeded when it gave data.
 */
class CallbackResult<D, E>(val data: D?, val error: E?) {

    fun isSuccess() = data != null
}
