package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package

class FinAppInfo {

    var appId: String = ""

    var appType: String? = null

    var appTitle: String? = null

    var appAvatar: String? = null

    var appVersion: String? = null

    var sequence: Int = -1

    var grayVersion: Boolean = false

    var groupId: String? = null

    var frameworkVersion: String? = null

    var frameworkInfo: FrameworkInfo? = null

    var packages: List<Package>? = null

    var appPath: String? = null

    var from: String? = null

    var themeStyle: String? = null

    var deviceOrientation: String? = null

    var isOfflineWeb: Boolean = false

    var isGame: Boolean = false

    var isDisableTbs: Boolean = false

    var finStoreConfig: FinStoreConfig = FinStoreConfig()

    var startParams: StartParams? = null

    val isGrayVersion: Boolean
        get() = grayVersion

    fun toFinApplet() = FinApplet(appId, appType, path = appPath, frameworkInfo = frameworkInfo)

    class StartParams {
        var launchParams: String? = null
        var referrerInfo: String? = null
        var scene: String? = null
        var pageURL: String? = null

        fun deepCopy() = StartParams().also {
            it.launchParams = launchParams
            it.referrerInfo = referrerInfo
            it.scene = scene
            it.pageURL = pageURL
        }
    }
}
