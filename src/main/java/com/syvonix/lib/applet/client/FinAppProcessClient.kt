/*
 * Process-wide singleton in which the embedding app sets a capsule handler and a handler that
 * answers named calls from the main process through a string callback, and one AppletApiManager is
 * created with the object.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.sdk.api.CapsuleHandler

/**
 * The applet process's handlers, set by the embedding app.
 */
object FinAppProcessClient {

    var capsuleHandler: CapsuleHandler? = null

    var mainProcessCallHandler: MainProcessCallHandler? = null

    val appletProcessApiManager = FinAppClient.AppletApiManager()

    interface MainProcessCallHandler {
        fun onMainProcessCall(name: String, params: String?, callback: FinSimpleCallback<String>)
    }
}
