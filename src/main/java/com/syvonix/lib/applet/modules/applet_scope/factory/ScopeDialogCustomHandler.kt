/*
 * Base for a custom scope dialog handler, created by class name. Subclasses say whether to hide
 * the title and description, the location options or the buttons, and may supply their own view.
 * They report the user's choice through allow or deny, which forward to the invokers the caller
 * assigned.
 */
package com.syvonix.lib.applet.modules.applet_scope.factory

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

abstract class ScopeDialogCustomHandler {

    /**
     * While this is null, allow does nothing, and the same holds for deny with denyInvoker.
     */
    var allowInvoker: ((AppletScopeBean.Status?) -> Unit)? = null

    var denyInvoker: (() -> Unit)? = null

    protected fun allow(status: AppletScopeBean.Status? = null) {
        allowInvoker?.invoke(status)
    }

    protected fun deny() {
        denyInvoker?.invoke()
    }

    open fun isHideTitleAndDescription(context: Context, finAppInfo: FinAppInfo, bean: AppletScopeBean) = false

    open fun isHideLocationScopeOption(context: Context, finAppInfo: FinAppInfo, bean: AppletScopeBean) = false

    open fun isHideButton(context: Context, finAppInfo: FinAppInfo, bean: AppletScopeBean) = false

    open fun onCustomView(context: Context, finAppInfo: FinAppInfo, bean: AppletScopeBean): View? = null

    companion object {
        /**
         * A null name, an unknown class, a class without a public no-argument constructor, or a
         * class of another type all yield null. runCatching catches the !! failure and the
         * reflection or cast error.
         */
        fun getInstance(className: String?): ScopeDialogCustomHandler? =
            runCatching { Class.forName(className!!).newInstance() as ScopeDialogCustomHandler }.getOrNull()
    }
}
