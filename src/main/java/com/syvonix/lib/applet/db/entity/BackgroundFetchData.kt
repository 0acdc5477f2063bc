/*
 * One stored background-fetch result, whose storage id createId derives as the MD5 string of
 * fetchType.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.MD5Utils

data class BackgroundFetchData(
    val fetchType: String,
    val fetchedData: String? = null,
    val timeStamp: Long = 0,
    val token: String? = null
) {
    companion object {
        @JvmStatic
        fun createId(fetchType: String): String = MD5Utils.getMD5String(fetchType)
    }
}
