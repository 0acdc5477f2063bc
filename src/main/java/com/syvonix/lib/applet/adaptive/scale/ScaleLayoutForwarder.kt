/*
 * Hands each new width and height unchanged to the wrapped ScaleLayoutUpdater.
 */
package com.syvonix.lib.applet.adaptive.scale

internal class ScaleLayoutForwarder(private val updater: ScaleLayoutUpdater) {

    fun updateLayout(newWidth: Int, newHeight: Int) {
        updater.updateLayout(newWidth, newHeight)
    }

}
