/*
 * Host processes implement these calls. Nearly every operation takes the FinAppProcess it
 * concerns, and results come back through FinAppCallback or BitmapCallback rather than as return
 * values. The exceptions are the app id, the process id, the web-view check and the app-info JSON,
 * which are returned directly.
 */
package com.syvonix.lib.applet.ipc

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/**
 * Calls from the main process into an applet's host, as a local Binder (see IFinAppAidlServer).
 */
interface IFinAppCallback : IInterface {

    fun notifyServiceReady()

    fun getAppId(): String

    fun fetchResult(finAppProcess: FinAppProcess, callback: FinAppCallback)

    fun capturePicture(finAppProcess: FinAppProcess, reloadSubPage: Boolean, callback: BitmapCallback)

    fun sendToPageJSBridge(finAppProcess: FinAppProcess, eventName: String?, data: String?, viewId: Int, callback: FinAppCallback)

    fun updateFinAppProcess(finAppProcess: FinAppProcess)

    fun sendToServiceJSBridge(finAppProcess: FinAppProcess, eventName: String?, data: String?, viewId: Int, callback: FinAppCallback)

    fun getProcessId(): Int

    fun evaluateScript(finAppProcess: FinAppProcess, script: String, callback: FinAppCallback)

    fun onAppResult(finAppProcess: FinAppProcess, appId: String, result: String)

    fun sendEvent(finAppProcess: FinAppProcess, eventId: String, data: String)

    fun closeApplet(finAppProcess: FinAppProcess)

    /**
     * This is the only call here whose callback may be null.
     */
    fun callMainProcess(finAppProcess: FinAppProcess, name: String, params: String?, callback: FinAppCallback?)

    fun checkWebViewState(param: String?): Boolean

    fun getFinAppInfoJson(): String

    fun setUserInfo(userId: String?, channel: String?, phone: String?, memberUserId: String?)

    fun moveTaskToFront()

    /**
     * Extends Binder so the object can be handed over as an IBinder; unlike the server's Stub, it
     * calls no attachInterface.
     */
    abstract class Stub : Binder(), IFinAppCallback {
        override fun asBinder(): IBinder = this
    }
}
