package com.syvonix.lib.applet.sdk.api

import okhttp3.OkHttpClient

/**
 * The embedding app's settings (SSL, timeouts, interceptors...) for the client of one network API,
 * named by FinAppConfig.netWorkConfigHandlerClass.
 */
interface IAppletNetWorkConfigHandler {
    fun configure(api: NetWorkAPI, builder: OkHttpClient.Builder)
}
