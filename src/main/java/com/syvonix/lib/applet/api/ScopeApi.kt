/*
 * Shows the scope dialog for the applet that is current in this process and saves the statuses it
 * returns. The applet id comes from the applet-process manager or the main client manager,
 * depending on the process. The activity, scope manager and app info are all derived lazily from
 * that id. checkScope replaces any open dialog with a new one; dismiss saves the non-internal
 * scopes and then closes it.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog
import com.syvonix.lib.applet.modules.log.FLog

abstract class ScopeApi(context: Context) : BaseApi(context) {

    /**
     * Empty when no applet is current; computed once, so this instance does not see later applet
     * switches.
     */
    private val appId: String by lazy {
        if (FinAppClient.isFinAppProcess(context)) {
            FinAppProcessClient.appletProcessApiManager.currentAppletId ?: ""
        } else {
            FinAppClient.appletApiManager.currentAppletId ?: ""
        }
    }

    private val activity: FinAppHomeActivity? by lazy {
        FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity
    }

    private val scopeManager: AppletScopeManager by lazy {
        AppletScopeManager(context, appId)
    }

    private var dialog: AppletScopeCustomDialog? = null

    val finAppInfo: FinAppInfo? by lazy {
        activity?.getAppHost()?.finAppInfo
    }

    fun checkScope(parentView: View) {
        val activity = activity
        if (activity == null) {
            FLog.w(TAG, "activity is null")
            return
        }

        // The previous dialog is closed first, so this instance keeps at most one open.
        dialog?.dismiss()
        AppletScopeCustomDialog(activity.getAppHost(), parentView).apply {
            dialog = this
            show()
        }
    }

    fun dismiss(scopeBeanList: List<AppletScopeBean>) {
        val d = dialog
        // Updates that arrive while no dialog is showing are dropped, not saved.
        if (d == null || !d.isShowing) {
            FLog.w(TAG, "dismiss when dialog is not showing")
            return
        }

        scopeBeanList.forEach {
            FLog.i(TAG, "update ${it.scope}, status: ${it.status}")
            // Internal scopes are logged but never saved through the scope manager.
            if (!AppletScopeBean.INTERNAL_SCOPE_LIST.contains(it.scope)) {
                scopeManager.updateAppletScope(it)
            }
        }
        dialog?.dismiss()
    }

    companion object {
        private const val TAG = "ScopeApi"
    }
}
