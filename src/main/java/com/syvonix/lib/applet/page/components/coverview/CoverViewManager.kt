package com.syvonix.lib.applet.page.components.coverview

import android.view.View
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore

// Cover views are not drawn yet: every call answers fail.
class CoverViewManager(
    host: Host,
    private val pageCore: PageCore,
    innerOverlay: CoverViewLayout,
    overlay: CoverViewLayout,
    private val coveredViews: ArrayList<View>
) {

    fun addCoveredView(view: View) {
        coveredViews.add(view)
    }

    private fun unsupported(method: String, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "not supported"))
    }

    fun insertImageView(params: String?, callbackHandler: String?) = unsupported("insertImageView", callbackHandler)

    fun updateImageView(params: String?, callbackHandler: String?) = unsupported("updateImageView", callbackHandler)

    fun removeImageView(params: String?, callbackHandler: String?) = unsupported("removeImageView", callbackHandler)

    fun insertTextView(params: String?, callbackHandler: String?) = unsupported("insertTextView", callbackHandler)

    fun updateTextView(params: String?, callbackHandler: String?) = unsupported("updateTextView", callbackHandler)

    fun removeTextView(params: String?, callbackHandler: String?) = unsupported("removeTextView", callbackHandler)

    fun insertScrollView(params: String?, callbackHandler: String?) = unsupported("insertScrollView", callbackHandler)

    fun updateScrollView(params: String?, callbackHandler: String?) = unsupported("updateScrollView", callbackHandler)

    fun removeScrollView(params: String?, callbackHandler: String?) = unsupported("removeScrollView", callbackHandler)

    fun animateCoverView(params: String?, callbackHandler: String?) = unsupported("animateCoverView", callbackHandler)
}
