package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

// Hands an API's result to a web view's bridge: "<event>:ok" is added to a success without errMsg, "<event>:fail" stands for a failure without result.
class BridgeCallback(private val event: String, private val context: Context, private val answer: (JSONObject) -> Unit) : ICallback {

    override fun onSuccess(result: JSONObject?) = answer((result ?: JSONObject()).apply { if (!has("errMsg")) put("errMsg", "$event:ok") })

    override fun onFail() = answer(apiFail(event))

    override fun onFail(result: JSONObject?) = answer(result ?: apiFail(event))

    override fun startActivity(intent: Intent) = context.startActivity(intent)
}
