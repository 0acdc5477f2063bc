/*
 * Handles the buttonOpenTypeEvent call, where the param's method field picks the action a button
 * triggers. Phone number access first goes through a scope request, and only a granted result
 * reaches the main process. launchApp, feedback, contact and chooseAvatar likewise run through
 * host.callMainProcess keyed by the method name. share opens the forward menu directly, and
 * contact fills in missing title and path fields before sending its params. A method not matched
 * here calls no callback.
 */
package com.syvonix.lib.applet.api.interaction

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.api.userDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.json.JSONObject

class ButtonApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "ButtonModule"
        private const val API_BUTTON_OPEN_TYPE_EVENT = "buttonOpenTypeEvent"
        private const val SCOPE_GET_PHONE_NUMBER = "scope.getPhoneNumber"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_BUTTON_OPEN_TYPE_EVENT
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param")
        if (event != null && param != null) {
            when (val method = param.optString("method")) {
                "getPhoneNumber" -> {
                    AppletScopeManager(context, host.appId).let {
                        val request = ScopeRequest()
                        request.addScope(SCOPE_GET_PHONE_NUMBER)
                        request.setAlwaysRequest(true)
                        // The result is recorded with authResultCallback before anything else, and
                        // a false result ends in userDeny with the event name instead of a main
                        // process call.
                        it.requestScope(host, request) { result ->
                            it.authResultCallback(
                                SCOPE_GET_PHONE_NUMBER,
                                result
                            )
                            if (result) {
                                host.callMainProcess(method) {
                                    getPhoneNumber(
                                        callbackDelegate(
                                            callback
                                        )
                                    )
                                }
                            } else {
                                userDeny(callback, event)
                            }
                        }
                    }
                }
                "share" -> {
                    // Opens the forward menu with a button source type; this branch does not touch
                    // the callback.
                    MoreMenuHelper.invokeForwardMenuAction(host, sourceType = "button")
                }
                "launchApp" -> {
                    // Null when params is missing, and an empty string when params lacks
                    // appParameter, since optString defaults to empty.
                    val appParameterString =
                        param.optJSONObject("params")?.optString("appParameter")
                    host.callMainProcess(method) {
                        if (launchApp(appParameterString)) {
                            callback.onSuccess(JSONObject())
                        } else {
                            callback.onFail()
                        }
                    }
                }
                "feedback" -> {
                    host.callMainProcess(method) {
                        MoreMenuHelper.goToFeedbackPage(host) {
                            feedback(it)
                        }
                    }
                }
                "contact" -> {
                    // When params is present this is the caller's own nested object, so the
                    // defaults put below are written into it.
                    val params = param.optJSONObject("params") ?: JSONObject()
                    val appInfo = host.finAppInfo

                    val sendMessageTitle = params.optString("sendMessageTitle")
                    if (sendMessageTitle.isNullOrEmpty()) {
                        params.put("sendMessageTitle", appInfo.appTitle)
                    }

                    val sendMessagePath = params.optString("sendMessagePath")
                    if (sendMessagePath.isNullOrEmpty()) {
                        val targetSPage = host.currentPage()
                        var startPage = targetSPage?.startPath
                        if (startPage != null) {
                            // Default to the current page path without its file extension
                            val index = startPage.indexOf('.')
                            startPage = startPage.substring(0, if (index < 0) startPage.length else index)
                        }
                        params.put("sendMessagePath", startPage ?: "")
                    }
                    host.callMainProcess(method) {
                        // contact gets the completed params serialized as a string, and its
                        // Boolean picks success with an empty object or failure.
                        if (contact(params.toString())) {
                            callback.onSuccess(JSONObject())
                        } else {
                            callback.onFail()
                        }
                    }
                }
                "chooseAvatar" -> {
                    host.callMainProcess(method) {
                        chooseAvatar(callbackDelegate(callback))
                    }
                }
            }
        }
    }
}
