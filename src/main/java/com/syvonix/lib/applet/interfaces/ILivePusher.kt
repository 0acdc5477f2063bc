/*
 * Contract for a live-stream pusher native view. It is built, updated and destroyed the way the
 * player and camera views are, from LivePusherParams and the show parameters. Its Callback reports
 * state, network status, errors, audio volume, and the start, progress and completion of
 * background music. EventHandler takes the commands for one pushing view: start, stop, pause and
 * resume of the stream, camera switch, torch, snapshot, preview, background-music playback, and
 * the BGM and microphone volumes.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePusher {

    fun onCreateLivePusher(context: Context, params: LivePusherParams, showParams: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    fun onUpdateLivePusher(context: Context, params: LivePusherParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)

    interface Callback {
        fun onAudioVolumeNotify(params: Map<String, *>)
        fun onBgmComplete()
        fun onBgmProgress(params: Map<String, *>)
        fun onBgmStart()
        fun onError(params: Map<String, *>)
        fun onNetStatus(params: Map<String, *>)
        fun onStateChange(params: Map<String, *>)
    }

    /**
     * As with the other native views, data may be null and every command answers through the given
     * INativeView.ICallback.
     */
    interface EventHandler {
        fun livePusherStart(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherStop(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherPause(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherResume(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherSwitchCamera(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherSnapshot(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherToggleTorch(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherPlayBGM(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherStopBGM(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherPauseBGM(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherResumeBGM(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherSetBGMVolume(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherSetMICVolume(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherStartPreview(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePusherStopPreview(data: Map<String, Any?>?, callback: INativeView.ICallback)
    }
}
