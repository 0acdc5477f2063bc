package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import com.syvonix.lib.applet.client.FinAppConfig

object ThemeModeUtil {

    fun getCurrentThemeMode(context: Context): String {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }

    // 0 accent colour, 1 black, 2 follow the system; -1 when not set.
    fun getThemeStyleMode(uiConfig: FinAppConfig.UIConfig?): Int = uiConfig?.themeStyleMode ?: -1
}
