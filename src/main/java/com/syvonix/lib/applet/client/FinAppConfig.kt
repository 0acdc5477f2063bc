package com.syvonix.lib.applet.client

class FinAppConfig {

    private var appletDebugMode: AppletDebugMode = AppletDebugMode.appletDebugModeUndefined

    fun getAppletDebugMode(): AppletDebugMode = appletDebugMode

    fun setAppletDebugMode(appletDebugMode: AppletDebugMode) {
        this.appletDebugMode = appletDebugMode
    }

    enum class AppletDebugMode {
        appletDebugModeUndefined,
        appletDebugModeEnable,
        appletDebugModeForbidden,
        appletDebugModeForbiddenRelease
    }
}
