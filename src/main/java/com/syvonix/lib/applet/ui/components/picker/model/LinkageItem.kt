/*
 * A picker entry whose code is also its text, with children filling the next column.
 */
package com.syvonix.lib.applet.ui.components.picker.model

import com.syvonix.lib.applet.externallib.picker.LinkageProvider

class LinkageItem(private val code: String, val children: List<LinkageItem> = emptyList()) : LinkageProvider {
    override fun code() = code
    override fun toString() = code
}
