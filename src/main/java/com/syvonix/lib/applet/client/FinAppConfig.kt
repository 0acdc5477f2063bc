/*
 * Holds the settings an embedding app fills in for the applet SDK: applet stores, UI options,
 * handler implementations named by class-name strings, and the current user's identity. Most
 * fields are plain mutable properties with defaults, so an unchanged instance is usable as it is.
 * The identity fields and the debug mode are written only through their explicit setter methods.
 * Nested types carry the debug-mode values, the UI options with the auth view's text sizes,
 * colors, images and button colors, and the floating-window geometry.
 */
package com.syvonix.lib.applet.client

class FinAppConfig {

    /**
     * Starts as appletDebugModeUndefined, and is read and written only through getAppletDebugMode
     * and setAppletDebugMode.
     */
    private var appletDebugMode: AppletDebugMode = AppletDebugMode.appletDebugModeUndefined

    /**
     * Empty by default, and each entry describes one store.
     */
    var finStoreConfigs: List<FinStoreConfig> = emptyList()

    var isDisableTbs: Boolean = false

    /**
     * Holds a fully qualified class name. LocalInterfaceHandlerLoader.load turns such a name into
     * an instance through its no-argument constructor, and gives null for a null or blank name.
     */
    var localInterfaceAppletHandlerClass: String? = null

    var nativeViewClassNames: Map<String, String>? = null

    var isDisableGetSuperviseInfo: Boolean = false

    var header: Map<String, String>? = null

    var isIgnoreWebviewCertAuth: Boolean = false

    var netWorkRequestHandlerClass: String? = null

    var netWorkConfigHandlerClass: String? = null

    var appletText: String = "applet"

    var uiConfig: UIConfig = UIConfig()

    var scopeDialogCustomHandlerClass: String? = null

    var authInfoHandlerClass: String? = null

    var scopeSettingHandlerClass: String? = null

    // 1: the scope prompt shows the purpose the applet declared in its privacy setting.
    var authDescStrategy: Int = 0

    /**
     * Anyone can read this, but only setUserId writes it. The same holds for channel, phone and
     * memberUserId, and each of their setters accepts null.
     */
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

        var isHideFeedbackAndComplaints: Boolean? = null

        /**
         * Default look of the authorization view: text sizes as floats, and a Dark and a Light
         * variant of each color, image and button config.
         */
        class AuthViewConfig {
            var appletNameTextSize = 16f
            var authorizeTitleTextSize = 17f
            var authorizeDescriptionTextSize = 14f
            var agreementTitleTextSize = 17f
            var agreementDescriptionTextSize = 14f
            /**
             * 0xFFD1D1D1 is above Int.MAX_VALUE, so Kotlin types the literal as Long. toInt()
             * keeps the low 32 bits, which gives a negative Int with the same ARGB bit pattern.
             */
            var appletNameDarkColor = 0xFFD1D1D1.toInt()
            var appletNameLightColor = 0xFF222222.toInt()
            var authorizeTitleDarkColor = 0xFFD1D1D1.toInt()
            var authorizeTitleLightColor = 0xFF222222.toInt()
            var authorizeDescriptionDarkColor = 0xFF8C8C8C.toInt()
            var authorizeDescriptionLightColor = 0xFF666666.toInt()
            var agreementTitleDarkColor = 0xFFD1D1D1.toInt()
            var agreementTitleLightColor = 0xFF222222.toInt()
            var agreementDescriptionDarkColor = 0xFF8C8C8C.toInt()
            var agreementDescriptionLightColor = 0xFF666666.toInt()
            var linkDarkColor = 0xFF4C8BF5.toInt()
            var linkLightColor = 0xFF4285F4.toInt()
            /**
             * These are framework drawable ids from android.R, so the defaults need no resources
             * of the library's own.
             */
            var agreementDarkImage = android.R.drawable.ic_dialog_info
            var agreementLightImage = android.R.drawable.ic_dialog_info
            var authorizeSelectedDarkImage = android.R.drawable.checkbox_on_background
            var authorizeSelectedLightImage = android.R.drawable.checkbox_on_background
            /**
             * The positional order is normal background, pressed background, normal border,
             * pressed border, normal text, pressed text, and cornerRadius keeps its default of 4f.
             */
            var rejectButtonDarkConfig = AuthButtonConfig(0xFF2C2C2C.toInt(), 0xFF3C3C3C.toInt(), 0xFF2C2C2C.toInt(), 0xFF3C3C3C.toInt(), 0xFFD1D1D1.toInt(), 0xFFD1D1D1.toInt())
            var rejectButtonLightConfig = AuthButtonConfig(0xFFF2F2F2.toInt(), 0xFFE0E0E0.toInt(), 0xFFF2F2F2.toInt(), 0xFFE0E0E0.toInt(), 0xFF222222.toInt(), 0xFF222222.toInt())
            var allowButtonDarkConfig = AuthButtonConfig(0xFF4285F4.toInt(), 0xFF3367D6.toInt(), 0xFF4285F4.toInt(), 0xFF3367D6.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
            var allowButtonLightConfig = AuthButtonConfig(0xFF4285F4.toInt(), 0xFF3367D6.toInt(), 0xFF4285F4.toInt(), 0xFF3367D6.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())

            class AuthButtonConfig(
                var normalBackgroundColor: Int,
                var pressedBackgroundColor: Int,
                var normalBorderColor: Int,
                var pressedBorderColor: Int,
                var normalTextColor: Int,
                var pressedTextColor: Int,
                var cornerRadius: Float = 4f
            )
        }
    }

    /**
     * Immutable once built, and every default is false or zero.
     */
    class FloatWindowConfig(
        val floatMode: Boolean = false,
        val x: Int = 0,
        val y: Int = 0,
        val width: Int = 0,
        val height: Int = 0
    )
}
