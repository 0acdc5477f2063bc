/*
 * Gives an applet a temp directory in the app cache and resolves file names inside it;
 * createByAppConfig builds cacheDir/appletdata/<appId>/tmp through appletDir.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

/**
 * The applet's temp files (`finfile://tmp_...`), kept in the app's cache.
 */
class AppletTempDirProvider(val dirForWrite: File) {

    fun getFileCompat(name: String): File = File(dirForWrite, name)

    companion object {
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletTempDirProvider(appletDir(context.cacheDir, appConfig, "tmp"))
    }
}

/**
 * Shared with AppletUsrDirProvider; missing directories are created, and an existing one is
 * returned as is.
 */
internal fun appletDir(root: File, appConfig: AppConfig, name: String): File =
    File(root, "appletdata/${appConfig.appId}/$name").apply { mkdirs() }
