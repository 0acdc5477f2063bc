package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.modules.log.FLog

val eventRecorder = EventRecorder()

/**
 * Records an applet's usage events with the applet and store they belong to.
 */
class EventRecorder {

    fun recordAppletStart(
        appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, time: Long, from: String?
    ) = record("appletStart", appId, version, sequence, isGray, frameworkVersion, groupId, apiServer, time, "from=$from")

    fun recordDomContentLoaded(
        appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, viewId: String, path: String, time: Long, duration: Long
    ) = record("domContentLoaded", appId, version, sequence, isGray, frameworkVersion, groupId, apiServer, time,
        "viewId=$viewId path=$path duration=$duration")

    fun recordElementClick(
        appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, time: Long
    ) = record("elementClick", appId, version, sequence, isGray, frameworkVersion, groupId, apiServer, time, "")

    private fun record(
        event: String, appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, time: Long, detail: String
    ) {
        FLog.i("EventRecorder", "$event $appId@$version($sequence, gray=$isGray) framework=$frameworkVersion group=$groupId store=$apiServer at $time $detail")
    }
}
