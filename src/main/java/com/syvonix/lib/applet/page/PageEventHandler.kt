package com.syvonix.lib.applet.page

import android.util.Base64
import com.syvonix.lib.applet.config.AppConfig
import org.json.JSONObject
import java.io.File

/**
 * Page events answered by the page itself. `custom_event_getImageBase64` `{src}` reads an image
 * of the package and answers `{src, base64}` (base64 empty when the image is missing).
 */
class PageEventHandler(private val appConfig: AppConfig, private val pageCore: PageCore) {

    fun handle(event: String, params: String?) {
        val src = JSONObject(params ?: "{}").optString("src")
        val file = File(appConfig.getMiniAppSourcePath(pageCore.context), src.trimStart('/'))
        val base64 = if (src.isNotEmpty() && file.isFile) Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else ""
        pageCore.sendToPageBridge(event, JSONObject().put("src", src).put("base64", base64).toString())
    }
}
