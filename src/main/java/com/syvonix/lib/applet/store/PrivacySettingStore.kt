/*
 * Keeps one PrivacySetting per appId as an encrypted JSON file under /privacysetting. The
 * MapCachedStore memory cache is always on, because the default enabled flag is used.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.rest.model.PrivacySetting

class PrivacySettingStore(
        context: Context
) : MapCachedStore<PrivacySetting>(context) {

    override val subDirectory: String
        get() = "/privacysetting"

    override fun fromJson(content: String): PrivacySetting? {
        return gson.fromJson(content, PrivacySetting::class.java)
    }

    override fun getId(entity: PrivacySetting): String {
        return entity.appId
    }
}
