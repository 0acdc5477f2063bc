package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * A native API that the applet calls by the names in apis().
 */
abstract class BaseApi(val context: Context) {

    abstract fun apis(): Array<String>

    open fun invoke(event: String, param: JSONObject, callback: ICallback) {
        callback.onFail(apiFail(event, "not supported"))
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {}

    open fun onPause() {}

    open fun onResume() {}

    open fun onDestroy() {}
}

/**
 * An API that also answers at once, with the JSON text of its result.
 */
abstract class SyncApi(context: Context) : BaseApi(context) {

    open fun invoke(event: String, param: JSONObject): String? = apiFailString(event, "not supported")

    fun getFailureRes(event: String, msg: String): JSONObject = apiFail(event, msg)
}

/**
 * An API whose answers go through an EventCallback.
 */
abstract class EventApi(context: Context) : BaseApi(context) {

    interface EventCallback : ICallback

    abstract fun handleEvent(event: String?, param: JSONObject?, callback: EventCallback)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) =
        handleEvent(event, param, object : EventCallback, ICallback by callback {})
}
