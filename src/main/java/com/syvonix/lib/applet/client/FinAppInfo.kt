package com.syvonix.lib.applet.client

class FinAppInfo {

    var appId: String? = null

    var appType: String? = null
}
