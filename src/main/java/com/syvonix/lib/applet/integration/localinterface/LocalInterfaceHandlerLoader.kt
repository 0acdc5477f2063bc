/*
 * Lets the embedding app supply applet info through a class it names. load creates that class by
 * reflection, and toMpsApplet copies fetched info into a FinStoreApp.
 */
package com.syvonix.lib.applet.integration.localinterface

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo

/**
 * The embedding app's source of applet info, named by class in FinAppConfig.
 */
interface ILocalInterfaceAppletHandler {
    fun getAppletInfo(application: Application, request: IFinAppletRequest, callback: FinCallback<FetchAppletInfo>)
}

object LocalInterfaceHandlerLoader {

    /**
     * Null or blank names give null without logging. A missing class, a missing no-argument
     * constructor, or a class that doesn't implement the interface is logged and also gives null.
     */
    fun load(className: String?): ILocalInterfaceAppletHandler? = className?.takeIf { it.isNotBlank() }?.let {
        runCatching { Class.forName(it).getDeclaredConstructor().newInstance() as ILocalInterfaceAppletHandler }
            .onFailure { e -> FLog.e("LocalInterfaceHandlerLoader", "load $className", e) }
            .getOrNull()
    }
}

/**
 * Only these six keys are set on the new FinStoreApp.
 */
fun FetchAppletInfo.toMpsApplet() = FinStoreApp().also {
    it["id"] = appId
    it["name"] = name
    it["version"] = version
    it["sequence"] = sequence
    it["projectType"] = projectType
    it["groupId"] = groupId
}
