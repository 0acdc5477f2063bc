package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.network.NetWorkConfigLoader
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.Closeable

object HttpTaskUtil {

    /**
     * Lets the embedding app's config handler adjust the client of one network API.
     */
    fun configure(builder: OkHttpClient.Builder, config: FinAppConfig, api: NetWorkAPI): OkHttpClient.Builder =
        builder.apply { NetWorkConfigLoader.loadConfigHandler(config.netWorkConfigHandlerClass)?.configure(api, this) }

    /**
     * The extension (with its dot) for a downloaded body: from the URL, else from the content type.
     */
    fun fileNameOf(response: Response): String {
        val extension = MimeTypeMap.getFileExtensionFromUrl(response.request().url().toString()).ifEmpty {
            val type = response.body()?.contentType()
            MimeTypeMap.getSingleton().getExtensionFromMimeType(type?.let { "${it.type()}/${it.subtype()}" }).orEmpty()
        }
        return if (extension.isEmpty()) "" else ".$extension"
    }
}

object ReferrerUtils {
    fun getReferer(finAppInfo: FinAppInfo): String =
        if (finAppInfo.appId.isEmpty()) "" else "https://${finAppInfo.appId}/page-frame.html"
}

object MapUtils {
    fun containsKeyIgnoreCase(map: Map<String, *>, key: String): Boolean = map.keys.any { it.equals(key, true) }
}

fun closeQuietly(vararg closeables: Closeable?) {
    closeables.forEach { runCatching { it?.close() } }
}
