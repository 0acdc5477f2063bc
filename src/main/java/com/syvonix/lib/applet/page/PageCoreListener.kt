/*
 * Notified when a page is shown or hidden, with the open or close type.
 */
package com.syvonix.lib.applet.page

interface PageCoreListener {
    fun onShow(openType: String)
    fun onHide(closeType: String)
}
