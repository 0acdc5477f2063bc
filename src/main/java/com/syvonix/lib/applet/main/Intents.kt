/*
 * Builds Intents for the applet's screens and starts them. Each builder puts the applet id under
 * EXTRA_APP_ID, adds the extras that screen needs, and then either starts the activity or returns
 * the Intent for the caller to start. Receiving screens read the values back through getAppId,
 * getAppTitle and getFinAppInfo. Objects such as FinAppInfo and AppletScopeManagerConfig are
 * turned into JSON strings with gSon before they are sent, and getFinAppInfo reverses that. Key
 * strings must match exactly on the sending and receiving sides, or the reader gets null.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.support.annotation.Keep
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.view.View

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackCombineHintActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.model.Error

@Keep
const val EXTRA_APP_ID = "EXTRA_APP_ID"

@Keep
fun Intent.getAppId(): String? = getStringExtra(EXTRA_APP_ID)

/**
 * Reads the title that newAppletScopeSettingIntent writes. It returns null when the extra is
 * absent or when appName was null.
 */
fun Intent.getAppTitle(): String? = getStringExtra("EXTRA_APP_TITLE")

/**
 * Decodes the JSON that startFinAppletTypeInfoActivity stores under this key. It returns null both
 * when the extra is missing and when parsing throws, so callers cannot tell those two cases apart.
 */
fun Intent.getFinAppInfo(): FinAppInfo? {
    getStringExtra("EXTRA_FIN_APP_INFO")?.let {
        return try {
            gSon.fromJson(it, FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    return null
}

fun Context.startAppletScopeLocationSettingActivity(appId: String) {
    startActivity(
        createIntent(
            context = this,
            clazz = AppletScopeLocationSettingActivity::class.java,
            params = arrayOf(EXTRA_APP_ID to appId)
        )
    )
}

fun Context.startFeedBackAppletActivity(appId: String) {
    startActivity(
        createIntent(
            context = this,
            clazz = FeedBackAppletActivity::class.java,
            params = arrayOf(EXTRA_APP_ID to appId)
        )
    )
}

/**
 * Returns the Intent without starting it, so callers can start it themselves.
 * startAppletScopeSettingActivity wraps it. The title is stored even when appName is null.
 */
fun newAppletScopeSettingIntent(context: Context, appId: String, appName: String?): Intent {
    return Intent(context, AppletScopeSettingActivity::class.java).apply {
        putExtra(EXTRA_APP_ID, appId)
        putExtra("EXTRA_APP_TITLE", appName)
    }
}

fun Context.startAboutAppletActivity(appId: String) {
    startActivity(
        createIntent(
            context = this,
            clazz = AboutAppletActivity::class.java,
            params = arrayOf(EXTRA_APP_ID to appId)
        )
    )
}

/**
 * Takes the same applet id and QUESTION_TYPE keys as the other feedback screens, so the type
 * string can be carried from one screen to the next.
 */
fun Context.startFeedBackSubmitSuccessActivity(appId: String, type: String) {
    startActivity(
        createIntent(
            context = this,
            clazz = FeedBackSubmitSuccessActivity::class.java,
            params = arrayOf(
                EXTRA_APP_ID to appId,
                "QUESTION_TYPE" to type
            )
        )
    )
}

fun Context.startFeedBackTypeListActivity(appId: String, type: String) {
    startActivity(
        createIntent(
            context = this,
            clazz = FeedBackTypeListActivity::class.java,
            params = arrayOf(
                EXTRA_APP_ID to appId,
                "QUESTION_TYPE" to type,
            )
        )
    )
}

/**
 * With a config, the activity gets it as a JSON string under "config". Without one, no extras are
 * added at all, not even an applet id.
 */
fun Context.startAppletScopeManageActivity(config: AppletScopeManagerConfig? = null) {
    if (config != null) {
        startActivity(
            createIntent(
                context = this,
                clazz = AppletScopeManageActivity::class.java,
                params = arrayOf("config" to gSon.toJson(config))
            )
        )
    } else {
        startActivity(
            createIntent(
                context = this,
                clazz = AppletScopeManageActivity::class.java,
                params = arrayOf()
            )
        )
    }
}

fun Context.startAppletScopeSettingActivity(appId: String, appName: String?) {
    startActivity(
        newAppletScopeSettingIntent(this, appId, appName)
    )
}

/**
 * subType defaults to an empty string, so the QUESTION_SUB_TYPE_KEY extra is present even when the
 * caller gives no sub type.
 */
fun Context.startFeedBackSubmitActivity(appId: String, type: String, subType: String = "") {
    startActivity(
        createIntent(
            context = this,
            clazz = FeedBackSubmitActivity::class.java,
            params = arrayOf(
                EXTRA_APP_ID to appId,
                "QUESTION_TYPE" to type,
                "QUESTION_SUB_TYPE_KEY" to subType
            )
        )
    )
}

/**
 * By default type is "default" and the orientation is portrait. screenOrientation is an
 * ActivityInfo SCREEN_ORIENTATION_* Int passed through unchanged. title, data and
 * disableTbsFromRequest may be null and are handed to createIntent as they are.
 */
fun Context.startWebViewActivity(
    appId: String,
    disableTbsFromRequest: Boolean?,
    url: String,
    title: String? = null,
    type: String = "default",
    screenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
    data: String? = null
) {
    startActivity(
        createIntent(
            context = this,
            clazz = WebViewActivity::class.java,
            params = arrayOf(
                EXTRA_APP_ID to appId,
                "url" to url,
                "title" to title,
                "type" to type,
                "screenOrientation" to screenOrientation,
                "data" to data,
                "disableTbsFromRequest" to disableTbsFromRequest
            )
        )
    )
}

/**
 * The receiver must be an Activity because a scene transition animation needs an Activity. data
 * may be null.
 */
fun Activity.startMediaViewerActivity(
    appId: String,
    data: ArrayList<MediaViewerData>?,
    index: Int,
    mediaFileCacheDir: String,
    imageView: View? = null
) {
    val intent = Intent(this, MediaViewerActivity::class.java)
    intent.putExtra(EXTRA_APP_ID, appId)
    intent.putParcelableArrayListExtra("mediaData", data)
    intent.putExtra("index", index)
    intent.putExtra("mediaFileCacheDir", mediaFileCacheDir)
    // When a view is given, it is shared with the viewer under the transition name from
    // R.string.fin_applet_share_element, and the transition options are passed as a Bundle through
    // ContextCompat. Without a view, the viewer opens with a plain startActivity.
    if (imageView != null) {
        val shareElementName = getString(R.string.fin_applet_share_element)
        ContextCompat.startActivity(
            this, intent,
            ActivityOptionsCompat.makeSceneTransitionAnimation(
                this,
                imageView,
                shareElementName
            ).toBundle()
        )
    } else {
        startActivity(intent)
    }
}

/**
 * Built but not started, so the caller chooses how to launch the camera, for example for a result.
 */
fun newEasyCameraIntent(context: Context, appId: String): Intent {
    return Intent(context, EasyCameraActivity::class.java).apply {
        putExtra(EXTRA_APP_ID, appId)
    }
}

/**
 * The result comes back to this Activity's onActivityResult tagged with requestCode, so the code
 * should differ from the Activity's other requests. editeMode and cropScale are passed as strings,
 * not parsed here.
 */
fun Activity.startImageEditeActivityForResult(
    requestCode: Int,
    appId: String,
    filePath: String,
    cacheDir: String,
    editeMode: String,
    cropScale: String
) {
    val intent = Intent(this, ImageEditeActivity::class.java)
    intent.putExtra(EXTRA_APP_ID, appId)
    intent.putExtra("filePath", filePath)
    intent.putExtra("imgFileCacheDir", cacheDir)
    intent.putExtra("imgEditeMode", editeMode)
    intent.putExtra("imgCropScale", cropScale)
    startActivityForResult(intent, requestCode)
}

/**
 * This overload sends FinAppInfo as JSON under the key that getFinAppInfo decodes, together with
 * two Boolean flags.
 */
fun Context.startFinAppletTypeInfoActivity(
    appId: String,
    finAppInfo: FinAppInfo,
    isSingleTask: Boolean,
    isSingleProcess: Boolean
) {
    startActivity(
        createIntent(
            this, FinAppletTypeInfoActivity::class.java,
            arrayOf(
                EXTRA_APP_ID to appId,
                "EXTRA_FIN_APP_INFO" to gSon.toJson(finAppInfo),
                "isSingleTask" to isSingleTask,
                "isSingleProcess" to isSingleProcess
            )
        )
    )
}

/**
 * This overload opens the same screen but sends the Error object itself under "error" instead of
 * JSON, and it sends no FinAppInfo.
 */
fun Context.startFinAppletTypeInfoActivity(appId: String, error: Error) {
    startActivity(
        createIntent(
            this, FinAppletTypeInfoActivity::class.java,
            arrayOf(
                EXTRA_APP_ID to appId,
                "error" to error
            )
        )
    )
}

/**
 * Sends only the applet id.
 */
fun Context.startFeedBackCombineHintActivity(appId: String) {
    startActivity(
        createIntent(
            this, FeedBackCombineHintActivity::class.java,
            arrayOf(
                EXTRA_APP_ID to appId
            )
        )
    )
}
