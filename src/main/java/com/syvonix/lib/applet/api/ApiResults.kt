/*
 * Builds the JSON answers of native APIs and sends failures to an ICallback. Success and failure
 * objects carry a single errMsg such as "<event>:ok" or "<event>:fail <reason>". Every failure
 * helper ends in failWith, which wraps its text under errMsg and calls onFail with that object.
 * Each @JvmName pair gives Java callers separate names for the plain and the extension form.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.service.domain.DomainChecker
import org.json.JSONObject

fun apiOk(event: String?): JSONObject = JSONObject().put("errMsg", "$event:ok")

fun apiOkString(event: String?): String = apiOk(event).toString()

/**
 * A null or empty msg gives "scan:fail"; msg "timeout" gives "scan:fail timeout".
 */
fun apiFail(event: String?, msg: String? = null): JSONObject =
    JSONObject().put("errMsg", if (msg.isNullOrEmpty()) "$event:fail" else "$event:fail $msg")

fun apiFail(event: String?, e: Throwable): JSONObject = apiFail(event, e.message)

fun apiFailString(event: String?, msg: String? = null): String = apiFail(event, msg).toString()

private fun ICallback.failWith(errMsg: String) {
    onFail(JSONObject().put("errMsg", errMsg))
}

fun fail(callback: ICallback, msg: String) = callback.failWith(msg)

@JvmName("failExt")
fun ICallback.fail(msg: String) = failWith(msg)

/**
 * The message is the bare word "cancel", with no event prefix.
 */
fun cancelAsFail(callback: ICallback) = callback.failWith("cancel")

@JvmName("cancelAsFailExt")
fun ICallback.cancelAsFail() = cancelAsFail(this)

/**
 * Permissions are joined with ", ", so two of them give "<event>:fail permission not granted a,
 * b".
 */
fun unauthorizedMsg(event: String?, permissions: Array<String>) = "$event:fail permission not granted ${permissions.joinToString()}"

fun unauthorized(callback: ICallback, event: String?, permissions: Array<String>) = callback.failWith(unauthorizedMsg(event, permissions))

@JvmName("unauthorizedExt")
fun ICallback.unauthorized(event: String?, permissions: Array<String>) = unauthorized(this, event, permissions)

fun authDeny(callback: ICallback, event: String?) = callback.failWith("$event:fail auth deny")

@JvmName("authDenyExt")
fun ICallback.authDeny(event: String?) = authDeny(this, event)

/**
 * The caller's text comes first, with no event or "fail" added.
 */
fun unknownHost(callback: ICallback, msg: String) = callback.failWith("$msg unknown host")

@JvmName("unknownHostExt")
fun ICallback.unknownHost(msg: String) = unknownHost(this, msg)

fun illegalDomain(callback: ICallback, event: String?, result: DomainChecker.Result) =
    callback.failWith("$event:fail url not in domain list ${result.url}")

@JvmName("illegalDomainExt")
fun ICallback.illegalDomain(event: String?, result: DomainChecker.Result) = illegalDomain(this, event, result)

fun disableAuthorizedMsg(event: String?) = "$event:fail applet is not allowed the permission"

fun ICallback.disableAuthorized(event: String?) = failWith(disableAuthorizedMsg(event))

/**
 * The event in the message is always "request", whatever API calls this.
 */
fun ICallback.forceCellularNetworkError() = failWith("request:fail cellular network is not available")

fun userDeny(callback: ICallback, event: String?) = callback.failWith("$event:fail user deny")

fun disabled(callback: ICallback, event: String?) = callback.failWith("$event:fail disabled")

/**
 * Adapts an ICallback to the applet handler's callback; a failure there becomes onFail() with no
 * result object.
 */
fun callbackDelegate(callback: ICallback) = object : IAppletHandler.IAppletCallback {
    override fun onSuccess(result: JSONObject?) = callback.onSuccess(result)

    override fun onFailure() = callback.onFail()
}
