/*
 * Sends four page requests from the service to the current page's core: showing or hiding its
 * toast, scrolling its web view, and ending its pull-down refresh. With no current page the call
 * fails with "no page" before any event is handled. Otherwise the callback gets success after the
 * page call returns, whatever the page did with it.
 */
package com.syvonix.lib.applet.api.interaction

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import org.json.JSONObject

// What the service asks of the current page: its toast, scrolling (onScrollDone follows) and ending a pull-down refresh.
class PageServicesApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis() = arrayOf("showToast", "hideToast", "pageScrollTo", "stopPullDownRefresh")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageCore = host.currentPage()?.pageCore ?: return callback.onFail(apiFail(event, "no page"))
        when (event) {
            "showToast" -> pageCore.showToast(true, param.toString())
            "hideToast" -> pageCore.hideToast(event, param.toString())
            "pageScrollTo" -> {
                // scrollTop is read in dp and turned into pixels for the web view; if it is
                // missing, the page scrolls to 0.
                pageCore.pageWebView.scrollTo(0, DimensionUtils.dpToPx(param.optDouble("scrollTop", 0.0), context))
                pageCore.scheduleScrollDone(param.optString("scrollId").ifEmpty { null })
            }
            else -> pageCore.finRefreshLayout.isRefreshing = false
        }
        callback.onSuccess(apiOk(event))
    }
}
