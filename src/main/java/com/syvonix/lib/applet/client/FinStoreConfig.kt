/*
 * Settings for one applet store in which every parameter has a default, and offline is fixed at
 * construction and read only through isOffline.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.netdisk.NetDiskManager

class FinStoreConfig(
    var storeName: String = "",
    var apiServer: String = "",
    var sdkSecret: String = "",
    var cryptType: String = "MD5",
    var encryptServerData: Boolean = false,
    var encryptUserId: Boolean = false,
    private var offline: Boolean = false,
    var netDiskUploadSliceSize: Int = NetDiskManager.UPLOAD_SLICE_SIZE_DEFAULT
) {
    fun isOffline() = offline
}
