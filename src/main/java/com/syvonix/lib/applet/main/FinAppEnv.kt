package com.syvonix.lib.applet.main

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * The applet process's state: its configuration and the activity of each open applet.
 */
object FinAppEnv {

    var finAppConfig: FinAppConfig = FinAppConfig()

    private val activities = ConcurrentHashMap<String, Activity>()

    fun getAppletActivity(appId: String): Activity? = activities[appId]

    fun onActivityCreate(appId: String, activity: Activity) {
        activities[appId] = activity
    }

    fun onActivityResume(appId: String, activity: Activity) {
        activities[appId] = activity
    }

    fun onActivityDestroy(appId: String, activity: Activity) {
        activities.remove(appId, activity)
    }
}
