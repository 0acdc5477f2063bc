/*
 * Hands applet hosts a single server object. Hosts register and unregister their IFinAppCallback
 * in a companion list shared by every service instance. They can ask for fade-in and fade-out
 * activity transitions, and can report a close-button tap, which is only logged.
 */
package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The main process's server for applet hosts: keeps their callbacks and answers their calls.
 */
class FinAppAIDLService : Service() {

    private val server = object : IFinAppAidlServer.Stub() {

        override fun registerCallback(callback: IFinAppCallback) {
            callbacks.add(callback)
        }

        override fun unregisterCallback(callback: IFinAppCallback) {
            callbacks.remove(callback)
        }

        override fun getActivityTransitionAnim(): Map<String, Int> = mapOf(
            "toFrontEnterAnim" to android.R.anim.fade_in,
            "toFrontExitAnim" to android.R.anim.fade_out,
            "toBackEnterAnim" to android.R.anim.fade_in,
            "toBackExitAnim" to android.R.anim.fade_out
        )

        override fun onNavigationBarCloseButtonClicked(appId: String) {
            FLog.d("FinAppAIDLService", "close button of $appId")
        }
    }

    override fun onBind(intent: Intent?): IBinder = server

    companion object {
        /**
         * CopyOnWriteArrayList lets binder calls add or remove callbacks while others iterate over
         * the list; add does not check, so the same callback can appear twice.
         */
        val callbacks = CopyOnWriteArrayList<IFinAppCallback>()
    }
}
