/*
 * Contract for a live-stream player native view. Its create, update and destroy calls have the
 * same shape as the camera contract, with LivePlayerParams in place of the camera parameters.
 * Callback carries the player's notifications out of the view: volume, state, network status,
 * object fit, full-screen changes and picture-in-picture transitions. EventHandler takes the
 * commands for one view id.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePlayer {

    fun onCreateLivePlayer(context: Context, params: LivePlayerParams, showParams: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    fun onUpdateLivePlayer(context: Context, params: LivePlayerParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)

    interface Callback {
        fun onAudioVolumeNotify(params: Map<String, *>)
        fun onEnterPictureInPicture()
        fun onFullScreenChange(params: Map<String, *>)
        fun onLeavePictureInPicture()
        fun onNetStatus(params: Map<String, *>)
        fun onObjectFit(params: Map<String, *>)
        fun onStateChange(params: Map<String, *>)
    }

    /**
     * Each command gets the call's data map, which may be null, and answers success or failure
     * through the INativeView.ICallback it is given.
     */
    interface EventHandler {
        fun livePlayerPlay(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun liveplayerStop(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun liveplayerPause(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun liveplayerResume(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePlayerMute(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun liveplayerRequestFullScreen(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePlayerExitFullScreen(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun livePlayerExitPictureInPicture(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun liveplayerSnapshot(data: Map<String, Any?>?, callback: INativeView.ICallback)
    }
}
