/*
 * Passes the service's route events to the page manager and answers from the boolean it returns. A
 * missing page manager fails with "no page". navigateBack uses only delta, which defaults to 1.
 * Every other event needs a non-empty url, and an empty one fails without calling the manager.
 */
package com.syvonix.lib.applet.api.interaction

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

// The service's page routes: each goes to the page stack; url is "path?query".
class RouteApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis() = arrayOf("navigateTo", "redirectTo", "navigateBack", "reLaunch", "switchTab")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageManager = host.getPageManager() ?: return callback.onFail(apiFail(event, "no page"))
        val url = param.optString("url")
        val done = when {
            event == "navigateBack" -> pageManager.navigateBack(param.optInt("delta", 1))
            url.isEmpty() -> false
            else -> pageManager.route(url, event)
        }
        if (done) callback.onSuccess(apiOk(event)) else callback.onFail(apiFail(event))
    }
}
