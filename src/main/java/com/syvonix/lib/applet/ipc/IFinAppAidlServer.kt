package com.syvonix.lib.applet.ipc

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/**
 * Main-process server API. Written by hand as a local Binder: the applet and its server share one
 * process, so asInterface hands back the service's own object.
 */
interface IFinAppAidlServer : IInterface {

    fun registerCallback(callback: IFinAppCallback)

    fun unregisterCallback(callback: IFinAppCallback)

    fun getActivityTransitionAnim(): Map<String, Int>?

    fun onNavigationBarCloseButtonClicked(appId: String)

    abstract class Stub : Binder(), IFinAppAidlServer {

        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppAidlServer"

            fun asInterface(binder: IBinder?): IFinAppAidlServer =
                binder?.queryLocalInterface(DESCRIPTOR) as IFinAppAidlServer
        }
    }
}
