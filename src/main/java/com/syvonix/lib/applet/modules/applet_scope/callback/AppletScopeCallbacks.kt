/*
 * Two listener contracts: one receives the yes or no answer to a scope request, and the other
 * receives a scope whose status changed.
 */
package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

interface AppletScopeRequestCallback {
    fun allow(isAllow: Boolean)
}

interface AppletScopeCheckCallback {
    fun onCheckChanged(bean: AppletScopeBean)
}
