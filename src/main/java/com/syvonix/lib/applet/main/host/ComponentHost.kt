package com.syvonix.lib.applet.main.host

import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A host that runs an applet as a component inside another applet's page.
 */
abstract class ComponentHost(activity: FragmentActivity, finAppInfo: FinAppInfo) :
    Host(activity, finAppInfo, false, false, null, null)
