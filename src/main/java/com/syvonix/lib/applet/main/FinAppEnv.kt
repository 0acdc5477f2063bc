/*
 * Keeps activities keyed by applet id; a resume also marks that applet as current. finContext
 * reaches the current applet's context only when that applet's activity is a FinAppHomeActivity;
 * otherwise it is null.
 */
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

    internal val finContext: FinContext?
        get() = (currentAppletId?.let { activities[it] } as? FinAppHomeActivity)?.getAppHost()?.finContext()

    fun getAppletActivity(appId: String): Activity? = activities[appId]

    fun onActivityCreate(appId: String, activity: Activity) {
        activities[appId] = activity
    }

    @Volatile
    var currentAppletId: String? = null
        private set

    fun onActivityResume(appId: String, activity: Activity) {
        activities[appId] = activity
        currentAppletId = appId
    }

    fun onActivityDestroy(appId: String, activity: Activity) {
        // Removes the entry only if it still maps to this activity, so a newer activity that
        // already replaced it for the same applet stays.
        activities.remove(appId, activity)
    }
}
