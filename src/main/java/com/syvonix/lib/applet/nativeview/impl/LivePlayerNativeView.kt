/*
 * Bridges a live-player implementation, named by the host under "live-player", into the
 * native-view lifecycle. onCreateView builds the instance, first trying a constructor that takes
 * Host and then the no-arg one. It then gets a view and an event handler from the instance and
 * routes its callbacks to the event channel. onUpdateView and onDestroyView forward to that same
 * instance. onInvokeNativeViewTask maps task names onto handler methods, so every call except
 * creation does nothing until a player is loaded.
 */
package com.syvonix.lib.applet.nativeview.impl

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePlayerNativeView(private val host: Host) : INativeView {
    companion object {
        private const val KEY_LIVE_PLAYER = "live-player"
    }

    /**
     * livePlayer is set only when the host map has a "live-player" entry, and otherwise keeps any
     * earlier instance. eventHandler is reassigned on every onCreateView.
     */
    private var livePlayer: ILivePlayer? = null
    private var eventHandler: ILivePlayer.EventHandler? = null

    override fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        eventChannel: INativeView.EventChannel
    ): View {

        // Prefer a constructor taking the host, fall back to the no-arg one
        host.nativeViewClassNames()?.get(KEY_LIVE_PLAYER)?.let {
            // Class.forName is outside the try, so an unknown class name propagates out of
            // onCreateView.
            val clz = Class.forName(it)
            // getConstructor throws when there is no public Host constructor. That, or any
            // exception thrown inside the constructor, is printed and caught, and player stays
            // null.
            var player: ILivePlayer? = try {
                val constructor = clz.getConstructor(Host::class.java)
                constructor.newInstance(host) as ILivePlayer
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
            if (player == null) {
                // Second attempt uses the no-arg constructor. Failures here are not caught.
                player = clz.newInstance() as ILivePlayer
            }
            livePlayer = player
        }

        // Returns a bare View when no player exists or onCreateLivePlayer returns null. Params are
        // converted to LivePlayerParams by writing them to JSON with gSon and parsing them back.
        return livePlayer?.let { nativeView ->
            nativeView.onCreateLivePlayer(
                context,
                gSon.fromJson(
                    gSon.toJson(params.params),
                    LivePlayerParams::class.java
                ),
                params,
                LivePlayerCallbackAdapter(eventChannel)
            )?.apply {
                eventHandler = nativeView.onCreateEventHandler(context, params.nativeViewId, this)
            }
        } ?: View(context).apply {
            // With a loaded player whose view was null, the handler is bound to the placeholder.
            // With no player, eventHandler becomes null.
            eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, this)
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePlayer?.onDestroyLivePlayer(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Matching is exact and case-sensitive. The names mix the "livePlayer" and "liveplayer"
        // spellings: "liveplayerStop" is handled, while "livePlayerStop" would match nothing.
        // Unmatched names leave callback uncalled.
        when (invokeNativeViewTaskParams.eventName) {
            "livePlayerPlay" -> eventHandler?.livePlayerPlay(
                invokeNativeViewTaskParams.data,
                callback
            )
            "liveplayerStop" -> eventHandler?.liveplayerStop(
                invokeNativeViewTaskParams.data,
                callback
            )
            "liveplayerPause" -> eventHandler?.liveplayerPause(
                invokeNativeViewTaskParams.data,
                callback
            )
            "liveplayerResume" -> eventHandler?.liveplayerResume(
                invokeNativeViewTaskParams.data,
                callback
            )
            "livePlayerMute" -> eventHandler?.livePlayerMute(
                invokeNativeViewTaskParams.data,
                callback
            )
            "liveplayerRequestFullScreen" -> eventHandler?.liveplayerRequestFullScreen(
                invokeNativeViewTaskParams.data,
                callback
            )
            "livePlayerExitFullScreen" -> eventHandler?.livePlayerExitFullScreen(
                invokeNativeViewTaskParams.data,
                callback
            )
            "livePlayerExitPictureInPicture" -> eventHandler?.livePlayerExitPictureInPicture(
                invokeNativeViewTaskParams.data,
                callback
            )
            "liveplayerSnapshot" -> eventHandler?.liveplayerSnapshot(
                invokeNativeViewTaskParams.data,
                callback
            )
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePlayer?.onUpdateLivePlayer(
            context,
            if (params.params.isNullOrEmpty()) {
                // Null or empty params reach the player as null instead of as an empty
                // LivePlayerParams.
                null
            } else {
                gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java)
            },
            params,
            view
        )
    }

    /**
     * Forwards each ILivePlayer.Callback call as a "live_player_"-prefixed channel event.
     * Callbacks with no data send an empty map, so every event carries a map.
     */
    private class LivePlayerCallbackAdapter(private val channel: INativeView.EventChannel) :
        ILivePlayer.Callback {
        override fun onAudioVolumeNotify(params: Map<String, *>) {
            channel.send("live_player_audiovolumenotify", params)
        }

        override fun onEnterPictureInPicture() {
            channel.send("live_player_enterpictureinpicture", emptyMap<String, String>())
        }

        override fun onFullScreenChange(params: Map<String, *>) {
            channel.send("live_player_fullscreenchange", params)
        }

        override fun onLeavePictureInPicture() {
            channel.send("live_player_leavepictureinpicture", emptyMap<String, String>())
        }

        override fun onNetStatus(params: Map<String, *>) {
            channel.send("live_player_netstatus", params)
        }

        override fun onObjectFit(params: Map<String, *>) {
            channel.send("live_player_objectfit", params)
        }

        override fun onStateChange(params: Map<String, *>) {
            channel.send("live_player_statechange", params)
        }

    }

}
