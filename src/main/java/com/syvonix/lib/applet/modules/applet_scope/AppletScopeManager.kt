/*
 * Keeps each app's scope choices in a private preferences file named after the app id, as one
 * status name per scope key. A request walks its scopes in order and stops at the first denial. A
 * scope that needs a prompt queues its continuation in a map shared by all managers, keyed by app
 * id and scope. Only the first waiter opens the dialog, which receives the map and key so it can
 * answer every queued callback.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeDialog

class AppletScopeManager(context: Context, private val appId: String) {

    private val preferences = context.getSharedPreferences("fin_applet_scope_$appId", Context.MODE_PRIVATE)

    /**
     * An unsaved scope is UNDETERMINED. A stored name that is not a Status constant makes valueOf
     * throw.
     */
    fun getAppletScope(scope: String) = AppletScopeBean(
        scope, preferences.getString(scope, null)?.let { AppletScopeBean.Status.valueOf(it) } ?: AppletScopeBean.Status.UNDETERMINED
    )

    /**
     * Only scopes listed in SCOPES and already saved appear, in SCOPES order.
     */
    fun getAppletScopeList(excludeInternal: Boolean): List<AppletScopeBean> =
        AppletScopeBean.SCOPES.filter { preferences.contains(it) && !(excludeInternal && it in AppletScopeBean.INTERNAL_SCOPE_LIST) }
            .map { getAppletScope(it) }

    fun updateAppletScope(bean: AppletScopeBean) {
        preferences.edit().putString(bean.scope, bean.status.name).apply()
    }

    /**
     * Answers from the saved choices; an undecided scope (or any scope, when the request must always
     * ask) prompts once, and callers asking for the same scope meanwhile get the same answer.
     */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) {
        request(host, request.scopes, request.alwaysRequest, callback)
    }

    private fun request(host: Host, scopes: List<String>, always: Boolean, callback: (Boolean) -> Unit) {
        // An empty list grants. For example, [a, b] asks about a, and then about b only if a was
        // allowed.
        val scope = scopes.firstOrNull() ?: return callback(true)
        val next = { granted: Boolean -> if (granted) request(host, scopes.drop(1), always, callback) else callback(false) }
        val bean = getAppletScope(scope)
        // A saved answer is reused unless the request must always ask.
        if (!always && bean.status != AppletScopeBean.Status.UNDETERMINED) return next(bean.isAllow())
        val key = "$appId:$scope"
        val waiting = requestScopeMap[key]
        val pooled = object : AppletScopeRequestCallback {
            override fun allow(isAllow: Boolean) = next(isAllow)
        }
        if (waiting != null) {
            waiting.add(pooled)
            // A prompt for this key is already pending, so this caller waits on it instead of
            // opening another dialog.
            return
        }
        requestScopeMap[key] = mutableListOf(pooled)
        // The map entry is placed before the dialog is posted to the UI thread, so calls arriving
        // meanwhile join the queue.
        host.activity.runOnUiThread {
            AppletScopeDialog(host.activity, host.finAppInfo, host.finAppConfig, this, requestScopeMap, key, bean).show()
        }
    }

    fun authResultCallback(scope: String, granted: Boolean) {
        // A grant for a scope that is already allowed writes nothing, while a denial is always
        // saved.
        if (granted && getAppletScope(scope).isAllow()) return
        updateAppletScope(AppletScopeBean(scope, if (granted) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW))
    }

    companion object {
        private val requestScopeMap = mutableMapOf<String, MutableList<AppletScopeRequestCallback>>()
    }
}
