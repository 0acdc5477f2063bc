package com.syvonix.lib.applet.config

/**
 * The service runs in a web view, so there is no async V8 engine.
 */
class RuntimeConfig {

    private val engineOptions = EngineOptions()

    fun getEngineOptions() = engineOptions

    class EngineOptions {
        fun isAsyncEngine() = false
    }
}
