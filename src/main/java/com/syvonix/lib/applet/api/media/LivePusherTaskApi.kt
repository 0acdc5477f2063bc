/*
 * Answers the invokeLivePusherTask event by handing the parameters, as a JSON string, and the
 * callback to the current page's core. Nothing happens when no page or core exists.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class LivePusherTaskApi(
    private val host: Host
) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "invokeLivePusherTask"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        host.currentPage()?.pageCore?.registerLivePusherCallback(param.toString(), callback)
    }
}
