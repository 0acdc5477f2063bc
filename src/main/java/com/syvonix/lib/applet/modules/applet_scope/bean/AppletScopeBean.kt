/*
 * Pairs one applet permission scope string with the user's decision for it and turns the scope
 * into display text. A known scope is found by its position in SCOPES, and that position picks the
 * matching entry in the scope name and description string arrays. An unknown scope shows its raw
 * string instead.
 */
package com.syvonix.lib.applet.modules.applet_scope.bean

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.rest.model.PrivacySetting

class AppletScopeBean(val scope: String, var status: Status = Status.UNDETERMINED) {

    enum class Status { UNDETERMINED, ALLOW, ALLOW_WHEN_USING, DISALLOW }

    /**
     * ALLOW_WHEN_USING also counts as allowed here. UNDETERMINED is neither allowed nor
     * disallowed.
     */
    fun isAllow() = status == Status.ALLOW || status == Status.ALLOW_WHEN_USING

    fun isDisallow() = status == Status.DISALLOW

    fun isAllowWhenUsing() = status == Status.ALLOW_WHEN_USING

    fun isLocationScope() = scope == SCOPE_USER_LOCATION

    fun isLocationBackgroundScope() = scope == SCOPE_USER_LOCATION_BACKGROUND

    /**
     * Gives -1 for a scope not listed in SCOPES.
     */
    private fun index() = SCOPES.indexOf(scope)

    fun getScopeName(context: Context): String =
        index().let { if (it < 0) scope else context.resources.getStringArray(R.array.fin_applet_scope_names)[it] }

    fun getDesc(context: Context): String =
        index().let { if (it < 0) scope else context.resources.getStringArray(R.array.fin_applet_scope_descs)[it] }

    /**
     * Gives the applet's declared text for this scope only when useDeclared is true. It gives null
     * otherwise, or when there is no setting or no entry for the scope.
     */
    fun getDetailDesc(context: Context, setting: PrivacySetting?, useDeclared: Boolean): String? =
        setting?.scopeDescs?.get(scope)?.takeIf { useDeclared }

    companion object {
        const val SCOPE_USER_LOCATION = "scope.userLocation"
        const val SCOPE_USER_LOCATION_BACKGROUND = "scope.userLocationBackground"
        /**
         * Positions must match the string arrays: "scope.camera" at index 4 reads the fifth name
         * and the fifth description.
         */
        val SCOPES = listOf(
            "scope.userInfo", SCOPE_USER_LOCATION, SCOPE_USER_LOCATION_BACKGROUND, "scope.record", "scope.camera",
            "scope.writePhotosAlbum", "scope.bluetooth", "scope.addPhoneContact", "scope.addPhoneCalendar", "scope.getPhoneNumber"
        )
        val INTERNAL_SCOPE_LIST = listOf("scope.userInfo", "scope.getPhoneNumber")
    }
}
