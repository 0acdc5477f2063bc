package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.store.DomainCrtDatabase

class CachedAppletLauncher(host: Host) : LauncherBase(host) {
    init {
        // Construction alone starts the launch; there is no separate start call.
        onLaunch()
    }

    /**
     * Takes the applet's info from its stored record and launches as a local applet does, with no
     * info request.
     */
    override fun onLaunch() {
        val applet = DomainCrtDatabase.getInstance(host.activity.application).appletStore.getById(host.finAppInfo.appId)
            ?: return super.onLaunch()
        host.finAppInfo.apply {
            codeId = applet.codeId ?: codeId
            appTitle = applet.name
            appAvatar = applet.icon
            appVersion = applet.version
            sequence = applet.sequence
            grayVersion = applet.inGrayRelease
            groupId = applet.groupId
            md5 = applet.fileMd5
            packages = applet.packages
            projectType = applet.projectType
            appPath = applet.path
            deviceOrientation = applet.deviceOrientation
        }
        LocalAppletLauncher(host, host.getAppletLoader()).onLaunch()
    }
}
