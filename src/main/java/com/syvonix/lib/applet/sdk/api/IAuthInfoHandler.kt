/*
 * Host hook to customise the auth prompt for a scope and to handle taps on privacy document links.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface IAuthInfoHandler {

    interface AuthInfoCallback {
        fun onAuthInfo(title: String?, content: CharSequence?)
    }

    fun customizeAuthInfo(context: Context, scope: String, finAppInfo: FinAppInfo, callback: AuthInfoCallback)

    fun onDocLinkClicked(context: Context, finAppInfo: FinAppInfo, docName: String?, docUrl: String?): Boolean

    companion object {
        /**
         * Creates the named class by reflection; a null name, missing class, wrong type or failing
         * constructor each give null.
         */
        fun getInstance(className: String?): IAuthInfoHandler? =
            runCatching { Class.forName(className!!).newInstance() as IAuthInfoHandler }.getOrNull()
    }
}
