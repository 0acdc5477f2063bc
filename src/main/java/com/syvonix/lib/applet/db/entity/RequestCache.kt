package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.MD5Utils

data class RequestCache(
    val cacheId: String,
    val createTime: Long,
    val maxAge: Long,
    val data: String?,
    val ruleId: String?
) {
    companion object {
        /** Cache ids are free text; the file name is their MD5. */
        @JvmStatic
        fun createId(cacheId: String): String = MD5Utils.getMD5String(cacheId)
    }
}
