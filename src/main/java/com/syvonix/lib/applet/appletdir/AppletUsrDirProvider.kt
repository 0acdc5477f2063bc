/*
 * Gives an applet a persistent directory; createByAppConfig builds filesDir/appletdata/<appId>/usr
 * through appletDir, which creates it when it is missing.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

/**
 * The applet's own persistent files (`finfile://usr/...`).
 */
class AppletUsrDirProvider(val dirForWrite: File) {

    companion object {
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletUsrDirProvider(appletDir(context.filesDir, appConfig, "usr"))
    }
}
