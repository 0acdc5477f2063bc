/*
 * Records a performance event for an applet: invoke turns param into a Performance, ends its trace
 * through the host's performance manager, then reports success with apiOk(event).
 */
package com.syvonix.lib.applet.api.performance

import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.model.Performance
import org.json.JSONObject

class AddPerformanceApi(private val host: Host) {

    fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        // A missing startTime becomes the current time in milliseconds.
        host.finContext().performanceManager.traceEventEnd(
            Performance(
                category = param.optString("category"),
                tag = param.optString("name"),
                timestamp = param.optLong("startTime", System.currentTimeMillis())
            )
        )
        callback?.onSuccess(apiOk(event))
    }
}
