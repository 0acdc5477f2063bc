/*
 * Answers getSuperviseInfo with information gathered by SuperviseInfoCollector for the host
 * activity's context, unless the host config turns the call off, in which case the disabled reply
 * is sent instead. Other events are ignored without a reply.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.support.supervise.SuperviseInfoCollector
import org.json.JSONObject

class SuperviseInfoApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "SuperviseModule"
        private const val API_GET_SUPERVISE_INFO = "getSuperviseInfo"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_GET_SUPERVISE_INFO
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) = when (event) {
        API_GET_SUPERVISE_INFO -> fetchSuperviseInfo(callback)
        else -> Unit
    }

    @SuppressLint("StaticFieldLeak")
    private fun fetchSuperviseInfo(callback: ICallback) {
        if (host.finAppConfig.isDisableGetSuperviseInfo) {
            disabled(callback, API_GET_SUPERVISE_INFO)
            return
        }

        val info = SuperviseInfoCollector(context).collect()
        FLog.d(TAG, "getSuperviseInfo:$info")
        // The collected object is turned into a JSON string with gSon and reparsed, and the
        // JSONObject constructor throws JSONException if that string is not a JSON object.
        callback.onSuccess(JSONObject(gSon.toJson(info)))
    }

}
