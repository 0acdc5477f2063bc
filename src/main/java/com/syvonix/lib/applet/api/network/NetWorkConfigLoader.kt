/*
 * Loads an IAppletNetWorkConfigHandler by class name through reflection and keeps it in a
 * process-wide field.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkConfigHandler

/**
 * 用来加载NetWorkConfigHandler，加载成功后缓存
 */
object NetWorkConfigLoader {

    private var configHandler: IAppletNetWorkConfigHandler? = null

    fun loadConfigHandler(className: String?): IAppletNetWorkConfigHandler? {
        // Loading runs only while the cache is null; a null or empty name, or any exception from
        // loading or the cast, leaves it null, so a later call tries again.
        return if (configHandler == null) {
            configHandler = try {
                if (!className.isNullOrEmpty()) {
                    Class.forName(className).newInstance() as IAppletNetWorkConfigHandler
                } else null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            configHandler
        } else configHandler
    }


}
