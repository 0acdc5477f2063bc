/*
 * Routes the applet's network request and request-cache calls to a RequestModuleHandler and a
 * RequestCacheApi, both created lazily on first use. For "request" with forceCellularNetwork set
 * and no delegate handler, it checks the network state. On a VPN it sends as usual. Otherwise it
 * asks for a cellular network and sends through that network's socket factory, and it reports the
 * forced-cellular error if cellular is unavailable. onDestroy cancels every request, and
 * cancelRequest cancels one by task id.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.file.RequestCacheApi
import com.syvonix.lib.applet.api.forceCellularNetworkError
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.NetworkUtils
import org.json.JSONObject

internal class RequestApi(private val host: Host) : BaseApi(host.activity) {

    private val requestModuleHandler: RequestModuleHandler by lazy {
        RequestModuleHandler(host)
    }

    private val requestCacheApi by lazy { RequestCacheApi(host) }

    override fun apis(): Array<String> {
        return arrayOf("request", "getRequestCache", "putRequestCache", "removeRequestCache", "removeRequestCaches", "clearRequestCaches")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> {
                val forceCellularNetwork = param.optBoolean("forceCellularNetwork", false)
                // When a delegate handler exists for this event, forceCellularNetwork is ignored
                // and the request is sent with no socket factory.
                val useDelegate = requestModuleHandler.findDelegateHandler(event, host.finAppConfig) != null
                if (forceCellularNetwork && !useDelegate) {
                    val isVpnNetWork = NetworkUtils.isVpnNetwork(context)
                    if (isVpnNetWork) { //vpn网络下走默认逻辑
                        requestModuleHandler.request(event, param, callback, null)
                    } else {
                        // This also covers the case where there is no usable cellular network, so
                        // no network request is made.
                        if (!NetworkUtils.isCellularNetworkAvailable(context)) {  //不是蜂窝网络，直接返回错误
                            callback.forceCellularNetworkError()
                        } else { //否则请求蜂窝网络
                            // The callback may receive a null network, and then the
                            // forced-cellular error is reported instead of sending.
                            NetworkUtils.requestCellularNetwork(context) { network ->
                                if (network != null) {
                                    // The network's socket factory binds the request's sockets to
                                    // the cellular network.
                                    requestModuleHandler.request(event,param,callback,network.socketFactory)
                                } else {
                                    callback.forceCellularNetworkError()
                                }
                            }
                        }
                    }
                } else {
                    // A null socket factory means the request uses the default network.
                    requestModuleHandler.request(event, param, callback, null)
                }
            }
            "getRequestCache" -> callback.onSuccess(JSONObject(requestCacheApi.getRequestCache(event, param)))
            "putRequestCache" -> requestCacheApi.putRequestCache(event, param, callback)
            "removeRequestCache" -> requestCacheApi.removeRequestCache(param, callback)
            "removeRequestCaches" -> requestCacheApi.removeRequestCaches(param, callback)
            "clearRequestCaches" -> requestCacheApi.clearRequestCaches(callback)
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        // Every request still pending is cancelled when this API is destroyed.
        requestModuleHandler.cancelAll()
    }

    fun cancelRequest(taskId: String) {
        requestModuleHandler.cancelRequest(taskId)
    }

}
