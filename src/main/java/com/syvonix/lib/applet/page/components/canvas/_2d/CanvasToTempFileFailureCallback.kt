/*
 * Logs the stack trace of a failed canvas export, then forwards the error to onFail.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class CanvasToTempFileFailureCallback(private val onFail: (Throwable) -> Unit) :
    (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
        onFail(it)
    }
}
