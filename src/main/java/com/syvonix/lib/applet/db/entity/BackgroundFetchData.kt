package com.syvonix.lib.applet.db.entity

import java.util.UUID

data class BackgroundFetchData(
    val fetchType: String,
    val fetchedData: String? = null,
    val timeStamp: Long = 0,
    val token: String? = null
) {
    companion object {
        @JvmStatic
        fun createId(fetchType: String): String = UUID.nameUUIDFromBytes(fetchType.toByteArray()).toString()
    }
}
