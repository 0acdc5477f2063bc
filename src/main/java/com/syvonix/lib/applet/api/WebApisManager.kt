package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback

// The APIs a <web-view> site reaches through its bridge: the applet's own.
class WebApisManager(private val apisManager: ApisManager) {

    fun invoke(event: String, params: String?, callback: ICallback) = apisManager.invoke(event, params, callback)
}
