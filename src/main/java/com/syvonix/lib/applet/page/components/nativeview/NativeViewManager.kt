package com.syvonix.lib.applet.page.components.nativeview

import android.support.v4.app.FragmentActivity
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.PageCore

// No native view implementation is plugged in yet: every operation answers fail.
class NativeViewManager(
    activity: FragmentActivity,
    private val pageCore: PageCore,
    layout: FrameLayout
) {

    private val callbacks = HashMap<String, ICallback>()

    fun setCallback(subscribeHandler: String, callback: ICallback) {
        callbacks[subscribeHandler] = callback
    }

    private fun unsupported(method: String, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "native view is not available"))
    }

    fun showNativeView(params: String?, callbackHandler: String?) = unsupported("showNativeView", callbackHandler)

    fun updateNativeView(params: String?, callbackHandler: String?) = unsupported("updateNativeView", callbackHandler)

    fun hideNativeView(params: String?, callbackHandler: String?) = unsupported("hideNativeView", callbackHandler)

    fun invokeNativeViewTask(params: String?, callbackHandler: String?) =
        unsupported("invokeNativeViewTask", callbackHandler)
}
