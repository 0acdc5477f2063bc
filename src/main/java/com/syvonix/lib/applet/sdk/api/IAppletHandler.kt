package com.syvonix.lib.applet.sdk.api

import org.json.JSONObject

/**
 * The embedding app's answers to an applet's open-type buttons, run in the main process.
 */
interface IAppletHandler {

    fun getPhoneNumber(callback: IAppletCallback)

    fun launchApp(appParameter: String?): Boolean

    fun feedback(result: String?)

    fun contact(json: String): Boolean

    fun chooseAvatar(callback: IAppletCallback)

    interface IAppletCallback {
        fun onSuccess(result: JSONObject?)
        fun onFailure()
    }
}
