/*
 * Keeps open traces in a map keyed by category and tag. An end removes its start and logs the
 * difference of their timestamps.
 */
package com.syvonix.lib.applet.service.performance

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Pairs each trace's end with its start by category and tag, and logs the duration.
 */
class AppletPerformanceTracker(private val host: Host) : IAppletPerformanceManager {

    private val starts = HashMap<String, Performance>()

    override fun traceEventStart(performance: Performance) {
        // A second start with the same key replaces the first.
        starts[performance.category + performance.tag] = performance
    }

    override fun traceEventEnd(performance: Performance) {
        // An end with no matching start is ignored.
        val start = starts.remove(performance.category + performance.tag) ?: return
        FLog.d("Performance", "${host.appId} ${performance.tag} ${performance.timestamp - start.timestamp} ms")
    }
}
