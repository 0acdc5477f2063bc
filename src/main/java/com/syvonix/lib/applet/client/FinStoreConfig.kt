package com.syvonix.lib.applet.client

class FinStoreConfig(
    var storeName: String = "",
    var apiServer: String = "",
    var sdkSecret: String = "",
    var cryptType: String = "MD5",
    var encryptServerData: Boolean = false,
    var encryptUserId: Boolean = false,
    private var offline: Boolean = false
) {
    fun isOffline() = offline
}
