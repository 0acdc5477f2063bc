package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.rest.model.FrameworkInfo

/**
 * Gets the JS framework an applet runs on. A framework already given with the applet is used as
 * it is; one that is not has to come from the store.
 */
class FrameworkLoader(private val host: Host) {

    fun load(
        applet: FinApplet,
        sdkInfo: String,
        useCache: Boolean,
        onNext: (FrameworkInfo?) -> Unit,
        onError: (String, Int) -> Unit
    ) {
        val info = applet.frameworkInfo ?: host.finAppInfo.frameworkInfo
        if (info != null) onNext(info) else onError("framework info failed", ERROR_CODE_FRAMEWORK_INFO_FAILED)
    }

    companion object {
        const val ERROR_CODE_FRAMEWORK_INFO_FAILED = 12004
    }
}
