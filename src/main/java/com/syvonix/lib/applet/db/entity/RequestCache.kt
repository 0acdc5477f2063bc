package com.syvonix.lib.applet.db.entity

import java.util.UUID

data class RequestCache(
    val cacheId: String,
    val createTime: Long,
    val maxAge: Long,
    val data: String?,
    val ruleId: String?
) {
    companion object {
        /** Cache ids are free text; the file name is a name-based UUID of them. */
        @JvmStatic
        fun createId(cacheId: String): String = UUID.nameUUIDFromBytes(cacheId.toByteArray()).toString()
    }
}
