package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * A plug-in API that the embedding app registers (FinAppClient.registerPlugin); it is also told
 * the calling applet's id.
 */
abstract class AppletApi(val context: Context) {

    abstract fun apis(): Array<String>

    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)

    open fun onDestroy() {}
}
