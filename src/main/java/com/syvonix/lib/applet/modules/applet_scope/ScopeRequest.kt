/*
 * Collects scopes in the order they are asked, plus whether the request must prompt even when a
 * choice is already saved.
 */
package com.syvonix.lib.applet.modules.applet_scope

class ScopeRequest {

    val scopes = mutableListOf<String>()

    var alwaysRequest = false
        private set

    fun addScope(scope: String) {
        scopes.add(scope)
    }

    fun setAlwaysRequest(alwaysRequest: Boolean) {
        this.alwaysRequest = alwaysRequest
    }
}
