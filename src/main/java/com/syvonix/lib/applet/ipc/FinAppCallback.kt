/*
 * Answers a call with a string result, or with an error code and message.
 */
package com.syvonix.lib.applet.ipc

interface FinAppCallback {

    fun onSuccess(result: String?)

    fun onError(code: Int, message: String?)
}
