/*
 * Holds the SDK's process-wide state and the calls the embedding app makes. init stores the
 * application and the configuration, hands the configuration to FinAppEnv as well, and reports
 * success at once. Handlers and plugin factories are plain fields the app sets. AppletApiManager
 * reads FinAppEnv and the store database to find running and used applets. It starts an applet by
 * packing a FinAppInfo, the configuration and a fresh session id into an intent for
 * FinAppHomeActivity. init must run before usedApplets reads application, and startApplet just
 * returns while no configuration is set.
 */
package com.syvonix.lib.applet.client

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IShareAppletHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.store.StoreDatabase
import java.util.UUID

/**
 * The SDK's entry for the embedding app, called once from Application.onCreate.
 */
object FinAppClient {

    /**
     * Set only by init and null until then.
     */
    var finAppConfig: FinAppConfig? = null
        private set

    lateinit var application: Application
        private set

    val appletApiManager = AppletApiManager()

    var appletHandler: IAppletHandler? = null

    var shareAppletHandler: ((Host) -> IShareAppletHandler)? = null

    /**
     * Factories are kept in registration order, and a factory registered twice appears twice.
     */
    internal val plugins = mutableListOf<(Host) -> AppletApi>()

    /**
     * Adds a plug-in API; each applet host gets its own instance.
     */
    fun registerPlugin(factory: (Host) -> AppletApi) {
        plugins += factory
    }

    fun init(application: Application, finAppConfig: FinAppConfig, callback: FinSimpleCallback<Any?>?) {
        this.application = application
        this.finAppConfig = finAppConfig
        // FinAppEnv gets the same configuration, so code reading the environment sees it too.
        FinAppEnv.finAppConfig = finAppConfig
        // Success is reported synchronously with null; init has no failure path.
        callback?.onSuccess(null)
    }

    /**
     * Whether this process is the one the applet activities run in.
     */
    fun isFinAppProcess(context: Context): Boolean =
        context.packageManager.getActivityInfo(ComponentName(context, FinAppHomeActivity::class.java), 0).processName ==
            Application.getProcessName()

    class AppletApiManager {

        // Read from FinAppEnv on every access, so it follows whichever applet the environment
        // currently marks.
        val currentAppletId: String?
            get() = FinAppEnv.currentAppletId

        fun moveTaskToFront(appId: String) {
            // Does nothing when no activity is known for appId.
            val activity = FinAppEnv.getAppletActivity(appId) ?: return
            (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(activity.taskId, 0)
        }

        // Reads all stored applets on each access, treats null as empty and orders them most
        // recently used first.
        val usedApplets: List<FinApplet>
            get() = StoreDatabase.getInstance(application).appletStore.getAll().orEmpty().sortedByDescending { it.timeLastUsed }

        /**
         * Opens the applet in its home activity, with the store whose apiServer the request
         * names, else the first store of the configuration.
         */
        fun startApplet(context: Context, request: IFinAppletRequest) {
            // A null configuration means init has not run, so nothing is opened.
            val config = finAppConfig ?: return
            val info = FinAppInfo().apply {
                appId = request.appId
                codeId = request.appId
                appType = request.appType.value
                startParams = request.startParams
                isLocalInterfaceApplet = request.type == IFinAppletRequest.Type.LOCAL_INTERFACE
                // With no apiServer in the request, the first configured store is used; otherwise
                // the first store whose apiServer matches. With no match or an empty list, a
                // default FinStoreConfig is used.
                finStoreConfig = config.finStoreConfigs.firstOrNull { request.apiServer == null || it.apiServer == request.apiServer }
                    ?: FinStoreConfig()
            }
            // The info and configuration travel as JSON strings from gSon. NEW_TASK lets a
            // non-activity context such as the application start the activity, and every launch
            // gets a new random session id.
            context.startActivity(Intent(context, FinAppHomeActivity::class.java)
                .putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(info))
                .putExtra("finAppConfig", gSon.toJson(config))
                .putExtra("sessionId", UUID.randomUUID().toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Null when no activity is known for appId or it is not a FinAppHomeActivity; the info
        // comes from the running host, not from the store.
        fun getAppletInfo(appId: String): FinAppInfo? =
            (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.getAppHost()?.finAppInfo
    }
}
