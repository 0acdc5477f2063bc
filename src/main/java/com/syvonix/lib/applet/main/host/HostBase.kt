/*
 * Binds an activity-hosted applet to FinAppAIDLService in the same package and carries calls both
 * ways over that binder. Outgoing calls go through invokeAidlServerApi, which runs them at once on
 * the bound IFinAppAidlServer when connected, or queues them and rebinds. When the service
 * connects, the queue is replayed, except listener registration calls. Incoming calls arrive on
 * ApiStub, which passes most of them through the subclass's runWithFinAppProcess and onto the UI
 * thread before reaching the abstract hooks. A tagged LifecycleFragment in the activity supplies
 * the lifecycle; initService starts the binding, and onDestroy unregisters the callback and
 * unbinds.
 */
package com.syvonix.lib.applet.main.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.support.annotation.Keep
import android.support.v4.app.FragmentActivity
import android.webkit.ValueCallback

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.BitmapCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.FinAppCallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.ipc.PendingApiCall
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleRegistryOwner
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.WebViewHelper

import com.google.gson.Gson

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * Abstract host that subclasses complete by supplying the abstract members below; pagePaths and
 * error are only stored here for them to use.
 */
abstract class HostBase(
    @get:Keep
    open val activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    val isFullscreen: Boolean,
    val isTranslucent: Boolean,
    protected val pagePaths: List<String>?,
    protected val error: Error?
) : LifecycleRegistryOwner, LifecycleObserver {

    /**
     * When true, invokeAidlServerApi returns at once, so calls are neither run nor queued.
     */
    var isDisabled = false

    /**
     * Lazy, so this host is added as an observer only on first access; initService reads it for
     * that reason.
     */
    @get:Keep
    override val lifecycleRegistry: LifecycleRegistry by lazy {
        findOrAddLifecycleRegistry(this)
    }

    /**
     * True only when this instance is a ComponentHost; the check is made once and cached.
     */
    @get:Keep
    val isComponent: Boolean by lazy {
        this is ComponentHost
    }

    /**
     * Reuses the LifecycleFragment under the fixed tag if one is present, so several hosts in one
     * activity share its registry. Otherwise a new fragment is committed with
     * commitNowAllowingStateLoss: it is attached before the method returns, and the commit does
     * not throw after the activity's state has been saved.
     */
    private fun findOrAddLifecycleRegistry(observer: LifecycleObserver): LifecycleRegistry {
        val fm = activity.supportFragmentManager
        val frag = fm.findFragmentByTag("lifecycle_host_fragment_tag")
        return if (frag is LifecycleFragment) {
            frag.lifecycleRegistry.also {
                it.addObserver(observer)
            }
        } else {
            LifecycleFragment().let {
                it.lifecycleRegistry.addObserver(observer)
                fm.beginTransaction()
                    .add(it, "lifecycle_host_fragment_tag")
                    .commitNowAllowingStateLoss()
                it.lifecycleRegistry
            }
        }
    }

    protected abstract fun onServiceReady()

    protected abstract fun onBinderDied()

    /**
     * Volatile so a value set by a subclass on one thread is seen by readers on other threads;
     * ApiStub keeps its own copy, taken when finAppCallback is first created.
     */
    @Volatile
    @get:Keep
    var finAppInfo: FinAppInfo = finAppInfo
        protected set

    @get:Keep
    val appId: String
        get() = finAppInfo.appId

    /**
     * Created on first use (registerCallback in onServiceConnected, or unregisterCallback in
     * onDestroy), so getAppId and getFinAppInfoJson report finAppInfo as it was at that moment.
     */
    private val finAppCallback: IFinAppCallback by lazy {
        ApiStub(finAppInfo)
    }

    /**
     * Written by the connection callbacks and read by invokeAidlServerApi from any thread, hence
     * volatile.
     */
    @Volatile
    private
    var isServiceConnected = false

    private var lastBindTime: Long = 0L

    /**
     * Copy-on-write so calls can be queued from any thread while onServiceConnected snapshots and
     * clears the list.
     */
    private val toBeInvokedAidlServerApi = CopyOnWriteArrayList<PendingApiCall>()

    /**
     * Runs api against the bound server, or defers it until the next connection.
     */
    fun invokeAidlServerApi(apiName: String, api: (IFinAppAidlServer) -> Unit) {
        if (isDisabled) {
            return
        }

        if (!isServiceConnected) {
            FLog.d(TAG, "invokeAidlServerApi $apiName isServiceConnected:false")
        }
        fun invoke() {
            FLog.d(TAG, "invokeAidlServerApi $apiName invoked")
            try {
                // If the remote has died but onServiceDisconnected has not yet cleared
                // isServiceConnected, the call ends here and is dropped rather than queued;
                // exceptions thrown by api are logged and swallowed.
                if (appAidlServer.asBinder().isBinderAlive) {
                    api(appAidlServer)
                } else {
                    FLog.w(TAG, "invokeAidlServerApi:$apiName, Binder is dead")
                }
            } catch (e: Exception) {
                FLog.e(TAG, "invokeAidlServerApi:$apiName", e)
            }
        }

        fun delayInvoke() {
            toBeInvokedAidlServerApi.add(PendingApiCall(apiName, api))
            // Queues the call and rebinds only if more than 1000 ms have passed since
            // lastBindTime. Only initService sets lastBindTime, not bindAidlService. Example:
            // initService at t=0 and a call at t=500 only queues; a call at t=1500 queues and
            // binds again.
            if (System.currentTimeMillis() - lastBindTime > 1000) {
                bindAidlService()
            }
        }

        if (isServiceConnected) {
            invoke()
        } else {
            delayInvoke()
        }
    }

    // AIDL回调实现类
    private inner class ApiStub(private val finAppInfo: FinAppInfo) : IFinAppCallback.Stub() {

        /**
         * The remote side can also signal readiness, so onServiceReady may run here as well as in
         * onServiceConnected.
         */
        override fun notifyServiceReady() {
            onServiceReady()
        }

        override fun getAppId(): String {
            return finAppInfo.appId
        }

        /**
         * Whether and where the block runs is decided by the subclass's runWithFinAppProcess; the
         * page result goes back to the caller through ResultValueCallback.
         */
        override fun fetchResult(finAppProcess: FinAppProcess, callback: FinAppCallback) {
            runWithFinAppProcess(finAppProcess) {
                activity.runOnUiThread {
                    this@HostBase.fetchResult(ResultValueCallback(callback))
                }
            }
        }

        override fun capturePicture(finAppProcess: FinAppProcess, reloadSubPage: Boolean, callback: BitmapCallback) {
            runWithFinAppProcess(finAppProcess) {
                activity.runOnUiThread {
                    this@HostBase.capturePicture(reloadSubPage) { bitmap ->
                        callback.onCaptured(bitmap)
                    }
                }
            }
        }

        override fun sendToPageJSBridge(
            finAppProcess: FinAppProcess,
            eventName: String?,
            data: String?,
            viewId: Int,
            callback: FinAppCallback
        ) {
            runWithFinAppProcess(finAppProcess) {
                activity.runOnUiThread {
                    this@HostBase.sendToPageJSBridge(eventName, data, viewId, ResultValueCallback(callback))
                }
            }
        }

        /**
         * Runs directly on the calling binder thread, without runWithFinAppProcess or the UI
         * thread.
         */
        override fun updateFinAppProcess(finAppProcess: FinAppProcess) {
            this@HostBase.updateFinAppProcess(finAppProcess)
        }

        override fun sendToServiceJSBridge(
            finAppProcess: FinAppProcess,
            eventName: String?,
            data: String?,
            viewId: Int,
            callback: FinAppCallback
        ) {
            runWithFinAppProcess(finAppProcess) {
                activity.runOnUiThread {
                    // The caller gets success with an empty string as soon as the message is
                    // dispatched, not when the service side replies.
                    this@HostBase.sendToServiceJSBridge(eventName, data, viewId)
                    try {
                        callback.onSuccess("")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        override fun getProcessId(): Int {
            return Process.myPid()
        }

        override fun evaluateScript(finAppProcess: FinAppProcess, script: String, callback: FinAppCallback) {
            runWithFinAppProcess(finAppProcess) {
                activity.runOnUiThread {
                    this@HostBase.evaluateScript(script, object : FinSimpleCallback<String>() {
                        override fun onSuccess(result: String) {
                            try {
                                callback.onSuccess(result)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onError(code: Int, message: String?) {
                            try {
                                // A null message is replaced with an empty string before it is
                                // sent back to the remote callback.
                                callback.onError(code, message ?: "")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        }

        /**
         * Unlike most methods here, this runs in whatever thread runWithFinAppProcess uses,
         * without runOnUiThread; closeApplet below does the same.
         */
        override fun onAppResult(finAppProcess: FinAppProcess, appId: String, result: String) {
            runWithFinAppProcess(finAppProcess) {
                this@HostBase.onAppResult(appId, result)
            }
        }

        override fun sendEvent(finAppProcess: FinAppProcess, eventId: String, data: String) {
            runWithFinAppProcess(finAppProcess) {
                activity.runOnUiThread {
                    onEvent(eventId, data)
                }
            }
        }

        override fun closeApplet(finAppProcess: FinAppProcess) {
            runWithFinAppProcess(finAppProcess) {
                this@HostBase.closeApplet()
            }
        }

        override fun callMainProcess(finAppProcess: FinAppProcess, name: String, params: String?, callback: FinAppCallback?) {
            runWithFinAppProcess(finAppProcess) {
                activity.runOnUiThread {
                    // If no mainProcessCallHandler is set, nothing is invoked, and the remote
                    // callback is never answered.
                    val handler = FinAppProcessClient.mainProcessCallHandler
                    handler?.onMainProcessCall(name, params, object : FinSimpleCallback<String>() {
                        override fun onSuccess(result: String) {
                            try {
                                callback?.onSuccess(result)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onError(code: Int, message: String?) {
                            try {
                                callback?.onError(code, message)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        }

        /**
         * Blocks the calling thread until a check posted to the main looper reports back, so it
         * must not be called on the main thread itself. The one-element array lets the lambda hand
         * back its result; a null result counts as false, and an interrupted wait returns true.
         */
        override fun checkWebViewState(param: String?): Boolean {
            val isBreakPoint = arrayOf(false)
            val latch = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                WebViewHelper().check(ValueCallback<Boolean> { result ->
                    isBreakPoint[0] = result == true
                    latch.countDown()
                })
            }
            try {
                latch.await()
            } catch (e: Throwable) {
                return true
            }
            return isBreakPoint[0]
        }

        override fun getFinAppInfoJson(): String {
            // Serializes the copy of finAppInfo captured when this stub was created, not the
            // host's current value.
            return Gson().toJson(finAppInfo)
        }

        /**
         * Updates the shared finAppConfig from the binder thread, then writes it as JSON into the
         * activity intent's "finAppConfig" extra so later reads of that extra see the new user
         * fields.
         */
        override fun setUserInfo(userId: String?, channel: String?, phone: String?, memberUserId: String?) {
            finAppConfig.setUserId(userId)
            finAppConfig.setChannel(channel)
            finAppConfig.setPhone(phone)
            finAppConfig.setMemberUserId(memberUserId)
            activity.intent.putExtra("finAppConfig", gSon.toJson(finAppConfig))
        }

        override fun moveTaskToFront() {
            this@HostBase.moveTaskToFront()
        }

        /**
         * Forwards to the host's abstract runWithFinAppProcess, so the stub's methods need no
         * qualified call.
         */
        private fun runWithFinAppProcess(finAppProcess: FinAppProcess, block: () -> Unit) {
            this@HostBase.runWithFinAppProcess(finAppProcess, block)
        }
    }

    /**
     * Adapts a local ValueCallback to the remote FinAppCallback; exceptions thrown while calling
     * back (for example when the caller's process is gone) are printed and swallowed.
     */
    private class ResultValueCallback(private val callback: FinAppCallback) : ValueCallback<String> {

        override fun onReceiveValue(value: String?) {
            try {
                callback.onSuccess(value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    protected abstract fun runWithFinAppProcess(finAppProcess: FinAppProcess, block: () -> Unit)

    protected abstract fun updateFinAppProcess(finAppProcess: FinAppProcess)

    protected abstract fun onEvent(eventName: String, data: String)

    protected abstract fun evaluateScript(script: String, callback: FinSimpleCallback<String>)

    @Keep
    abstract fun moveTaskToFront()

    abstract fun fetchResult(callback: ValueCallback<String>)

    @get:Keep
    abstract val appConfigOrNull: AppConfig?

    @get:Keep
    abstract val appConfig: AppConfig

    @get:Keep
    abstract val finAppConfig: FinAppConfig

    @Keep
    abstract fun sendToServiceJSBridge(name: String?, data: String?, viewId: Int? = null, callback: ValueCallback<String>? = null)

    @Keep
    abstract fun capturePicture(reloadSubPage: Boolean, callback: (Bitmap?) -> Unit)

    protected abstract fun onAppResult(name: String, value: String)

    abstract fun sendToPageJSBridge(name: String?, value: String?, viewId: Int, callback: ValueCallback<String>)

    abstract fun closeApplet(noAnim: Boolean = false)

    /**
     * Final and empty, so subclasses cannot hook creation through this observer method.
     */
    final override fun onCreate() {
    }

    /**
     * appAidlServer is assigned only after a first connection, hence the isInitialized check
     * before unregistering.
     */
    override fun onDestroy() {
        if (::appAidlServer.isInitialized) {
            if (appAidlServer.asBinder().isBinderAlive) {
                try {
                    appAidlServer.unregisterCallback(finAppCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }

        // A bind stays registered before the service connects and after it disconnects, so it is
        // released whether connected or not; a connection that was never bound throws here.
        try {
            activity.unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Binds first, then records lastBindTime, which delayInvoke uses to throttle rebinds.
     */
    open fun initService() {
        lifecycleRegistry// 此处需要唤醒lifecycleRegistry
        bindAidlService()
        lastBindTime = System.currentTimeMillis()
    }

    /**
     * Reassigned on every connection, including reconnections after the binder dies.
     */
    private lateinit var appAidlServer: IFinAppAidlServer

    /**
     * One lazily created instance serves every bindService call and the unbindService in
     * onDestroy, which Android matches by object identity.
     */
    private val serviceConnection: ServiceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                appAidlServer = IFinAppAidlServer.Stub.asInterface(service)
                if (service != null) {
                    try {
                        service.linkToDeath(object : IBinder.DeathRecipient {
                            override fun binderDied() {
                                // Unlinks the spent recipient and then binds again; this runs on a
                                // binder thread, so onBinderDied does not run on the UI thread.
                                service.unlinkToDeath(this, 0)
                                FLog.d(TAG, "binderDied, Binder remote service once again")
                                onBinderDied()
                                bindAidlService()
                            }
                        }, 0)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }

                // The flag is set before replay, so the replayed invokeAidlServerApi calls run at
                // once instead of being queued again; the callback is registered before any queued
                // call runs.
                isServiceConnected = true
                onServiceReady()
                try {
                    appAidlServer.registerCallback(finAppCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }

                FLog.d(TAG, "onServiceConnected toBeInvokedAidlServerApi : $toBeInvokedAidlServerApi")

                // Snapshots and clears the queue so entries replayed now are not replayed on a
                // later reconnect. Example: a queue of registerListener, foo, unregisterListener
                // replays only foo.
                val toBeInvokedAidlServerApi = toBeInvokedAidlServerApi.toList().also {
                    this@HostBase.toBeInvokedAidlServerApi.clear()
                }
                // 重新连接后不再重放 registerListener 和 unregisterListener
                toBeInvokedAidlServerApi.forEach {
                    when (it.apiName) {
                        "registerListener" -> {
                            return@forEach
                        }
                        "unregisterListener" -> {
                            return@forEach
                        }
                    }
                    invokeAidlServerApi(it.apiName, it.api)
                }
            }

            /**
             * Only clears the flag; rebinding after a disconnect comes from delayInvoke or the
             * death recipient.
             */
            override fun onServiceDisconnected(name: ComponentName?) {
                isServiceConnected = false
                FLog.d(TAG, "onServiceDisconnected")
            }
        }
    }

    /**
     * Binds with an explicit intent limited to this package and the action
     * "<package>.action.APP_AIDL_SERVER". BIND_AUTO_CREATE starts the service if it is not already
     * running, and each call binds again with the same serviceConnection.
     */
    private fun bindAidlService() {
        FLog.d(TAG, "bindService")
        val packageName = activity.packageName
        val intent = Intent(
            activity,
            FinAppAIDLService::class.java
        )
            .setPackage(packageName)
            .setAction("$packageName.action.APP_AIDL_SERVER")
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * TAG labels every FLog line written by this class.
     */
    companion object {
        private const val TAG = "HostBase"
    }
}
