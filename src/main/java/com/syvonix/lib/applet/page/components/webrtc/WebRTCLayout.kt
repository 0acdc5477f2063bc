/*
 * Answers WebRTC component events from the page by bookkeeping alone: a set of keys records what
 * was inserted, and every call gets an ok or a fail callback.
 */
package com.syvonix.lib.applet.page.components.webrtc

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

// Without a WebRTC engine on this Android build: keeps which audio/video components exist by viewId and answers.
@SuppressLint("ViewConstructor")
class WebRTCLayout(context: Context, private val pageCore: PageCore) : FrameLayout(context) {

    /**
     * The keys have the form "<text after WebRTC>:<viewId>".
     */
    private val components = HashSet<String>()

    fun handle(event: String, params: String?, callbackHandler: String?) {
        // Unparseable params fall back to an empty object, so viewId becomes "".
        val param = runCatching { JSONObject(params ?: "{}") }.getOrDefault(JSONObject())
        // The insert, update and remove events of one kind share a key, for example
        // "insertWebRTCVideo" with viewId 3 gives "Video:3".
        val id = event.substringAfter("WebRTC") + ":" + param.optString("viewId")
        // Insert always succeeds, even for an existing key; update succeeds only for a known key;
        // any other event removes the key and succeeds only if it was present.
        val known = when {
            event.startsWith("insert") -> components.add(id).let { true }
            event.startsWith("update") -> id in components
            else -> components.remove(id)
        }
        pageCore.invokeCallbackHandler(callbackHandler, if (known) apiOkString(event) else apiFailString(event))
    }
}
