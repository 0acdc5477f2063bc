/*
 * Receives the start and end events of traces, each described by a Performance.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.sdk.model.Performance

interface IAppletPerformanceManager {

    fun traceEventStart(performance: Performance)

    fun traceEventEnd(performance: Performance)
}
