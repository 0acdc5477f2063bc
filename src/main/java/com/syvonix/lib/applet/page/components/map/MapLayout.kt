package com.syvonix.lib.applet.page.components.map

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.page.PageCore

@SuppressLint("ViewConstructor")
class MapLayout(context: Context, private val pageCore: PageCore) : FrameLayout(context) {

    fun handle(event: String, params: String?, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(event, "map is not available"))
    }
}
