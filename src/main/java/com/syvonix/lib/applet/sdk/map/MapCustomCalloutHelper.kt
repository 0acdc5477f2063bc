package com.syvonix.lib.applet.sdk.map

import android.content.Context
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams

/** Builds the native view of a custom callout: its `content` text, if the page gave one. */
class MapCustomCalloutHelper {
    fun createCustomCallout(context: Context, host: Host?, params: CustomCalloutCoverParams, onUpdate: (() -> Unit)?): View? =
        params.json.optString("content").takeIf { it.isNotEmpty() }?.let { TextView(context).apply { text = it } }
}
