/*
 * Gives a picker wheel its next column: the children of the selected LinkageItem, or an empty list
 * for null or other items.
 */
package com.syvonix.lib.applet.ui.components.picker.listener

import com.syvonix.lib.applet.externallib.picker.LinkageListener
import com.syvonix.lib.applet.externallib.picker.LinkageProvider
import com.syvonix.lib.applet.ui.components.picker.model.LinkageItem

class DefaultLinkageListener : LinkageListener {
    override fun children(item: LinkageProvider?): List<LinkageProvider> = (item as? LinkageItem)?.children.orEmpty()
}
