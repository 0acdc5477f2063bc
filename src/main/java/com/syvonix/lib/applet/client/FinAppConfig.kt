package com.syvonix.lib.applet.client

class FinAppConfig {

    private var appletDebugMode: AppletDebugMode = AppletDebugMode.appletDebugModeUndefined

    var finStoreConfigs: List<FinStoreConfig> = emptyList()

    var isDisableTbs: Boolean = false

    var localInterfaceAppletHandlerClass: String? = null

    var isDisableGetSuperviseInfo: Boolean = false

    var appletText: String = "applet"

    var uiConfig: UIConfig = UIConfig()

    var userId: String? = null
        private set

    var channel: String? = null
        private set

    var phone: String? = null
        private set

    var memberUserId: String? = null
        private set

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    fun setChannel(channel: String?) {
        this.channel = channel
    }

    fun setPhone(phone: String?) {
        this.phone = phone
    }

    fun setMemberUserId(memberUserId: String?) {
        this.memberUserId = memberUserId
    }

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

    class UIConfig {
        private var hideTransitionCloseButton = false

        var floatWindowConfig: FloatWindowConfig? = null

        var themeStyleMode: Int? = null

        var isHideLandscapeStatusBar: Boolean = false

        fun isHideTransitionCloseButton() = hideTransitionCloseButton
    }

    class FloatWindowConfig(
        val floatMode: Boolean = false,
        val x: Int = 0,
        val y: Int = 0,
        val width: Int = 0,
        val height: Int = 0
    )
}
