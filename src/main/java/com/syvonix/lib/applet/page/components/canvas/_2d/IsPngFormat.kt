/*
 * Checks whether the file type is exactly lowercase png; the match is case-sensitive.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class IsPngFormat(private val fileType: String) : () -> Boolean {
    override fun invoke(): Boolean {
        return fileType == "png"
    }
}
