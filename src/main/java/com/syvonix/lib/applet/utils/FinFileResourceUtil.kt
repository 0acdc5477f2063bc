package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

object FinFileResourceUtil {

    fun getTempFinFile(context: Context, appConfig: AppConfig, name: String): File =
        AppletTempDirProvider.createByAppConfig(context, appConfig).getFileCompat(name)

    /**
     * "finfile://<name>?key=value&…": a temp file with the query telling the reader what part of it to use.
     */
    fun createTempUrl(file: File, vararg query: Pair<String, String>): String =
        Uri.Builder().scheme("finfile").authority(file.name).apply { query.forEach { appendQueryParameter(it.first, it.second) } }.build().toString()
}
