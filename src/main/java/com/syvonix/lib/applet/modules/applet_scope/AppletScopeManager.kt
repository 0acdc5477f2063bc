package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import com.syvonix.lib.applet.main.host.Host

/**
 * Per-applet scope choices, kept in SharedPreferences named after the applet id.
 */
class AppletScopeManager(context: Context, appId: String) {

    private val preferences = context.getSharedPreferences("fin_applet_scope_$appId", Context.MODE_PRIVATE)

    /**
     * Granted when every scope was allowed before; a scope never decided counts as allowed unless
     * the request must always ask (no prompt is shown yet).
     */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) {
        callback(request.scopes.all { preferences.getBoolean(it, !request.alwaysRequest) })
    }

    fun authResultCallback(scope: String, result: Boolean) {
        preferences.edit().putBoolean(scope, result).apply()
    }
}
