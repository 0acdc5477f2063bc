/*
 * Bridges a live-pusher implementation, named by the host under "live-pusher", into the
 * native-view lifecycle. onCreateView builds the instance, first trying a constructor that takes
 * Host and then the no-arg one. It then gets a view and an event handler from the instance and
 * sends its callbacks to the event channel. onUpdateView and onDestroyView forward to that same
 * instance. onInvokeNativeViewTask routes fifteen task names to matching handler methods. Until a
 * pusher is loaded, every call except creation does nothing.
 */
package com.syvonix.lib.applet.nativeview.impl

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePusherNativeView(private val host: Host) : INativeView {

    companion object {
        private const val KEY_LIVE_PUSHER = "live-pusher"
    }

    /**
     * livePusher is set only when the host map has a "live-pusher" entry, so a later onCreateView
     * without one keeps the earlier instance. eventHandler is reassigned on every onCreateView, to
     * null when there is no pusher.
     */
    private var livePusher: ILivePusher? = null
    private var eventHandler: ILivePusher.EventHandler? = null

    override fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        eventChannel: INativeView.EventChannel
    ): View {

        // Prefer a constructor taking the host, fall back to the no-arg one
        host.nativeViewClassNames()?.get(KEY_LIVE_PUSHER)?.let {
            // Class.forName is outside the try, so an unknown class name propagates out of
            // onCreateView.
            val clz = Class.forName(it)
            // A missing public Host constructor, or an exception thrown inside it, is printed and
            // caught. pusher is then left null for the fallback below.
            var pusher: ILivePusher? = try {
                val constructor = clz.getConstructor(Host::class.java)
                constructor.newInstance(host) as ILivePusher
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
            if (pusher == null) {
                // Fallback to the no-arg constructor. A failure here is not caught.
                pusher = clz.newInstance() as ILivePusher
            }
            livePusher = pusher
        }

        // Returns a bare View when no pusher was loaded or onCreateLivePusher returns null, so the
        // caller always gets a View. LivePusherParams is built by writing params.params to JSON
        // with gSon and parsing it back. This path has no null check, unlike onUpdateView.
        return livePusher?.let { nativeView ->
            nativeView.onCreateLivePusher(
                context,
                gSon.fromJson(
                    gSon.toJson(params.params),
                    LivePusherParams::class.java
                ),
                params,
                LivePusherCallbackAdapter(eventChannel)
            )?.apply {
                eventHandler = nativeView.onCreateEventHandler(context, params.nativeViewId, this)
            }
        } ?: View(context).apply {
            // If the pusher exists but gave no view, the handler is bound to this placeholder.
            // Otherwise eventHandler becomes null.
            eventHandler = livePusher?.onCreateEventHandler(context, params.nativeViewId, this)
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        // Forwards only. livePusher and eventHandler stay set after the view is destroyed.
        livePusher?.onDestroyLivePusher(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Every name uses the exact "livePusher" prefix. An unmatched name is dropped without
        // calling callback, and every case does nothing while eventHandler is null.
        when (invokeNativeViewTaskParams.eventName) {
            "livePusherStart" ->
                eventHandler?.livePusherStart(invokeNativeViewTaskParams.data, callback)
            "livePusherStop" ->
                eventHandler?.livePusherStop(invokeNativeViewTaskParams.data, callback)
            "livePusherPause" ->
                eventHandler?.livePusherPause(invokeNativeViewTaskParams.data, callback)
            "livePusherResume" ->
                eventHandler?.livePusherResume(invokeNativeViewTaskParams.data, callback)
            "livePusherSwitchCamera" ->
                eventHandler?.livePusherSwitchCamera(invokeNativeViewTaskParams.data, callback)
            "livePusherSnapshot" ->
                eventHandler?.livePusherSnapshot(invokeNativeViewTaskParams.data, callback)
            "livePusherToggleTorch" ->
                eventHandler?.livePusherToggleTorch(invokeNativeViewTaskParams.data, callback)
            "livePusherPlayBGM" ->
                eventHandler?.livePusherPlayBGM(invokeNativeViewTaskParams.data, callback)
            "livePusherStopBGM" ->
                eventHandler?.livePusherStopBGM(invokeNativeViewTaskParams.data, callback)
            "livePusherPauseBGM" ->
                eventHandler?.livePusherPauseBGM(invokeNativeViewTaskParams.data, callback)
            "livePusherResumeBGM" ->
                eventHandler?.livePusherResumeBGM(invokeNativeViewTaskParams.data, callback)
            "livePusherSetBGMVolume" ->
                eventHandler?.livePusherSetBGMVolume(invokeNativeViewTaskParams.data, callback)
            "livePusherSetMICVolume" ->
                eventHandler?.livePusherSetMICVolume(invokeNativeViewTaskParams.data, callback)
            "livePusherStartPreview" ->
                eventHandler?.livePusherStartPreview(invokeNativeViewTaskParams.data, callback)
            "livePusherStopPreview" ->
                eventHandler?.livePusherStopPreview(invokeNativeViewTaskParams.data, callback)
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePusher?.onUpdateLivePusher(
            context,
            if (params.params.isNullOrEmpty()) {
                // Null or empty params reach the pusher as null rather than as an empty
                // LivePusherParams.
                null
            } else {
                gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java)
            },
            params,
            view
        )
    }

    /**
     * Forwards each ILivePusher.Callback call as a "live_pusher_"-prefixed channel event. BGM
     * start and completion carry no data, so they send an empty map, and every event carries a
     * map.
     */
    private class LivePusherCallbackAdapter(private val channel: INativeView.EventChannel) :
        ILivePusher.Callback {
        override fun onAudioVolumeNotify(params: Map<String, *>) {
            channel.send("live_pusher_audiovolumenotify", params)
        }

        override fun onBgmComplete() {
            channel.send("live_pusher_bgmcomplete", emptyMap<String, String>())
        }

        override fun onBgmProgress(params: Map<String, *>) {
            channel.send("live_pusher_bgmprogress", params)
        }

        override fun onBgmStart() {
            channel.send("live_pusher_bgmstart", emptyMap<String, String>())
        }

        /**
         * Unlike the camera adapter's error event, this one passes the implementation's error
         * details through unchanged.
         */
        override fun onError(params: Map<String, *>) {
            channel.send("live_pusher_error", params)
        }

        override fun onNetStatus(params: Map<String, *>) {
            channel.send("live_pusher_netstatus", params)
        }

        override fun onStateChange(params: Map<String, *>) {
            channel.send("live_pusher_statechange", params)
        }

    }

}
