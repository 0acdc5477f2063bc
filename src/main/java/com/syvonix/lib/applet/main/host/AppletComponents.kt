/*
 * Holds one state manager per applet. On a page error, the manager logs the page path, error code
 * and message, then shows the message in that page's error view.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore

class AppletComponents {

    private val stateManager = FinAppletStateManager()

    fun stateManager() = stateManager

    class FinAppletStateManager {
        fun onPageError(pageCore: PageCore, error: Error) {
            FLog.e("FinAppletStateManager", "page ${pageCore.path} error ${error.code}: ${error.message}")
            pageCore.errorView.show(error.message)
        }
    }
}
