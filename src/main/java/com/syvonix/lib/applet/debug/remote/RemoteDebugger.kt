package com.syvonix.lib.applet.debug.remote

// Keeps the view id of the page the remote debugger shows.
object RemoteDebugger {

    @Volatile
    var currentPageId: String? = null
        private set

    fun setCurrentPage(viewId: String) {
        currentPageId = viewId
    }
}
