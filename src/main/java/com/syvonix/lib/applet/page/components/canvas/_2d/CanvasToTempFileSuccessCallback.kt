/*
 * Passes the written temp file straight through to the onSuccess callback.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import java.io.File

internal class CanvasToTempFileSuccessCallback(
    private val onSuccess: (File) -> Unit
) : (File) -> Unit {
    override fun invoke(it: File) {
        onSuccess(it)
    }
}
