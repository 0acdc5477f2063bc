package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.store.StoreDatabase

class CachedAppletLauncher(host: Host) : LauncherBase(host) {
    init {
        // Construction alone starts the launch; there is no separate start call.
        onLaunch()
    }

    /**
     * Asks the store for the applet's info with the stored record, whose hashcode lets the store
     * answer with no data when the applet is unchanged; the record and its package are then reused.
     */
    override fun onLaunch() {
        RemoteAppletLauncher(host, host.getAppletLoader(),
            StoreDatabase.getInstance(host.activity.application).appletStore.getById(host.finAppInfo.appId)).onLaunch()
    }
}
