/*
 * Describes one applet as fetched or launched: identity and version, package location and
 * checksums, its store config and optional start parameters. Computed flags read projectType and
 * grayVersion. toFinApplet maps the fields onto the FinApplet record under that class's names. The
 * store config, start params, crypt info and the local-applet flags are not carried over.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.WechatLoginInfo

class FinAppInfo {

    var appId: String = ""

    var codeId: String? = null

    var appType: String? = null

    var cryptInfo: String? = null

    var _componentAllowLoadApplet: Boolean = false

    var userId: String? = null

    var developerStatus: Int = 0

    var appTitle: String? = null

    var appAvatar: String? = null

    var appDescription: String? = null

    var coreDescription: String? = null

    var appThumbnail: String? = null

    var appVersion: String? = null

    var appVersionDescription: String? = null

    /**
     * Stays -1 until set. toFinApplet copies it as is, so an unset value reaches FinApplet as -1,
     * not as that class's default of 0.
     */
    var sequence: Int = -1

    var grayVersion: Boolean = false

    var groupId: String? = null

    var groupName: String? = null

    var info: Any? = null

    var createdBy: String? = null

    var createdTime: Long = 0

    var md5: String? = null

    var packages: List<Package>? = null

    var wechatLoginInfo: WechatLoginInfo? = null

    var appTag: Any? = null

    var privacySettingType: Int = 0

    var projectType: String? = null

    var packageConfig: Any? = null

    var ftpkgUrl: String? = null

    var ftpkgSha256: String? = null

    var preFetchUrl: String? = null

    var backgroundFetchUrl: String? = null

    var frameworkVersion: String? = null

    var frameworkInfo: FrameworkInfo? = null

    var appPath: String? = null

    var from: String? = null

    var themeStyle: String? = null

    var deviceOrientation: String? = null

    var hashcode: String? = null

    var isDisableTbs: Boolean = false

    /**
     * Each instance gets its own FinStoreConfig with that class's defaults, so changing it doesn't
     * touch other instances.
     */
    var finStoreConfig: FinStoreConfig = FinStoreConfig()

    var startParams: StartParams? = null

    var isLocalApplet: Boolean = false

    var isLocalInterfaceApplet: Boolean = false

    /**
     * Gives null when appType is null or equals FinAppletType.RELEASE.value, and returns any other
     * type string unchanged.
     */
    fun getAppTypeText(context: Context): String? = appType?.takeIf { it != FinAppletType.RELEASE.value }

    /**
     * This is an exact, case-sensitive match, and a null projectType gives false here and in
     * isGame.
     */
    val isOfflineWeb: Boolean
        get() = projectType == "offlineWeb"

    val isGame: Boolean
        get() = projectType == "game"

    val isGrayVersion: Boolean
        get() = grayVersion

    /**
     * appId and appType fill the first two positional parameters, id and appletType. Renamed
     * fields include appTitle to name, appAvatar to icon, userId to developer, md5 to fileMd5 and
     * grayVersion to inGrayRelease. timeLastUsed and isNeedCrt keep FinApplet's defaults.
     */
    fun toFinApplet() = FinApplet(
        appId, appType, path = appPath, frameworkInfo = frameworkInfo, codeId = codeId, name = appTitle,
        icon = appAvatar, version = appVersion, sequence = sequence, inGrayRelease = grayVersion, groupId = groupId,
        fileMd5 = md5, packages = packages, projectType = projectType, deviceOrientation = deviceOrientation,
        developer = userId, developerStatus = developerStatus, description = appDescription, coreDescription = coreDescription,
        thumbnail = appThumbnail, versionDescription = appVersionDescription, groupName = groupName, info = info,
        createdBy = createdBy, createdTime = createdTime, wechatLoginInfo = wechatLoginInfo, appTag = appTag,
        privacySettingType = privacySettingType, packageConfig = packageConfig, ftpkgUrl = ftpkgUrl, ftpkgSha256 = ftpkgSha256,
        preFetchUrl = preFetchUrl, backgroundFetchUrl = backgroundFetchUrl, hashcode = hashcode
    )

    class StartParams {
        var launchParams: String? = null
        var referrerInfo: String? = null
        var scene: String? = null
        var pageURL: String? = null
        var shareDepth: Int? = null

        // Builds a new StartParams with all five fields copied. Since they are Strings and an
        // Int?, changing a field on the copy leaves the original unchanged.
        fun deepCopy() = StartParams().also {
            it.launchParams = launchParams
            it.referrerInfo = referrerInfo
            it.scene = scene
            it.pageURL = pageURL
            it.shareDepth = shareDepth
        }
    }
}
