/*
 * Reads the system night mode as "dark" or "light". It uses that value, together with the UI
 * config's theme style mode, to choose dialog and activity themes.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig

object ThemeModeUtil {

    fun getCurrentThemeMode(context: Context): String {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }

    /**
     * uiConfig is not read; only the system night mode decides.
     */
    fun getBottomSheetStyle(uiConfig: FinAppConfig.UIConfig?, context: Context): Int =
        if (getCurrentThemeMode(context) == "dark") R.style.Theme_Design_BottomSheetDialog
        else R.style.Theme_Design_Light_BottomSheetDialog

    // 0 accent colour, 1 black, 2 follow the system; -1 when not set.
    fun getThemeStyleMode(uiConfig: FinAppConfig.UIConfig?): Int = uiConfig?.themeStyleMode ?: -1

    fun configActivityDarkMode(activity: Activity, uiConfig: FinAppConfig.UIConfig?) {
        // Mode 1 is always dark and mode 2 follows the system; 0, -1 or any other value keeps the
        // current theme.
        val dark = when (getThemeStyleMode(uiConfig)) {
            1 -> true
            2 -> getCurrentThemeMode(activity) == "dark"
            else -> false
        }
        // setTheme affects only views inflated afterwards, so call this before setContentView.
        if (dark) activity.setTheme(android.R.style.Theme_Material_NoActionBar)
    }
}
