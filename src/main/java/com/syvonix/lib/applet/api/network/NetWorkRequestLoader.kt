/*
 * Creates an IAppletNetWorkRequestHandler from a class name by reflection and caches it in a
 * process-wide field.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler

/**
 * 用来加载requestHandler，加载成功后缓存
 */
object NetWorkRequestLoader {

    private var requestHandler: IAppletNetWorkRequestHandler? = null

    fun loadRequestHandler(className: String?): IAppletNetWorkRequestHandler? {
        // Once an instance is cached, every call returns it; a null or empty name, or any failure
        // to create or cast, keeps the cache null so a later call retries.
        return if (requestHandler == null) {
            requestHandler = try {
                if (!className.isNullOrEmpty()) {
                    Class.forName(className).newInstance() as IAppletNetWorkRequestHandler
                } else null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            requestHandler
        } else requestHandler
    }


}
