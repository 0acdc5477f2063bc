/*
 * Runs the more-menu actions. Forwarding asks the service layer for the current page's share
 * content, and also gives the route and query to a share handler when one is registered. Feedback
 * starts an activity by class name and reports whether it could be started.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.MenuShareContent
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

object MoreMenuHelper {

    private const val TAG = "MoreMenuHelper"
    /**
     * The activity is started by class name, so it is found only if the app declares it; otherwise
     * startActivity throws ActivityNotFoundException.
     */
    private const val FEEDBACK_ACTIVITY = "com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity"

    /**
     * Asks the service for the share content of the current page.
     */
    fun invokeForwardMenuAction(host: Host, sourceType: String) {
        // With no current page, the path is "" and pageCoreId is null.
        val pageCore = host.currentPage()?.pageCore
        val params = JSONObject()
            .put("from", sourceType)
            .put("path", pageCore?.path ?: "")
        host.sendToServiceJSBridge("onShareAppMessage", params.toString(), pageCore?.pageCoreId)
        val path = pageCore?.path.orEmpty()
        // The path is split at the first '?', so "pages/a?id=1" gives "pages/a" and "id=1";
        // without a '?' the query is "". The handler call is skipped when none is registered.
        FinAppClient.shareAppletHandler?.invoke(host)?.onShareApplet(host.activity, host.finAppInfo,
            MenuShareContent(path.substringBefore('?'), path.substringAfter('?', "")))
    }

    /**
     * Opens the applet's feedback page; the callback runs (with no result) once it is started.
     */
    fun goToFeedbackPage(host: Host, callback: (String?) -> Unit) {
        // If the activity could not be started, the callback is never called.
        if (goToFeedbackPage(host.activity, host.finAppInfo)) callback(null)
    }

    fun goToFeedbackPage(activity: Activity, finAppInfo: FinAppInfo): Boolean {
        // The app id travels as the extra "EXTRA_APP_ID".
        val intent = Intent().setClassName(activity, FEEDBACK_ACTIVITY).putExtra("EXTRA_APP_ID", finAppInfo.appId)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only a missing activity is logged and turned into false; other exceptions propagate.
            FLog.e(TAG, "feedback page not available", e)
            return false
        }
        return true
    }
}
