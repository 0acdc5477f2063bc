/*
 * Stored record of one applet, produced by FinAppInfo.toFinApplet. As a data class, its equality
 * and copy cover every constructor field. The flags below classify projectType.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.WechatLoginInfo

data class FinApplet(
    var id: String = "",
    var appletType: String? = null,
    var timeLastUsed: Long = 0,
    var path: String? = null,
    var frameworkInfo: FrameworkInfo? = null,
    var codeId: String? = null,
    var developer: String? = null,
    var developerStatus: Int = 0,
    var icon: String? = null,
    var description: String? = null,
    var coreDescription: String? = null,
    var name: String? = null,
    var thumbnail: String? = null,
    var version: String? = null,
    var versionDescription: String? = null,
    var sequence: Int = 0,
    var inGrayRelease: Boolean = false,
    var groupId: String? = null,
    var groupName: String? = null,
    var info: Any? = null,
    var createdBy: String? = null,
    var createdTime: Long = 0,
    var fileMd5: String? = null,
    var packages: List<Package>? = null,
    var wechatLoginInfo: WechatLoginInfo? = null,
    var appTag: Any? = null,
    var privacySettingType: Int = 0,
    var projectType: String? = null,
    var packageConfig: Any? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null,
    var preFetchUrl: String? = null,
    var backgroundFetchUrl: String? = null,
    var isNeedCrt: Boolean = false,
    var deviceOrientation: String? = null,
    var hashcode: String? = null
) {
    val isOfflineWeb: Boolean
        get() = projectType == "offlineWeb"

    val isComponent: Boolean
        get() = projectType == "component"

    /**
     * Null, "" and "applet" count as applet, while "component" and "offlineWeb" set only their own
     * flag, and any other value sets none.
     */
    val isApplet: Boolean
        get() = projectType.isNullOrEmpty() || projectType == "applet"
}
