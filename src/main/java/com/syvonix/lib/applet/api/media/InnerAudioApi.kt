/*
 * Connects the applet's "innerAudio" and "setInnerAudioOption" events to audio contexts held by an
 * InnerAudioContextManager. invoke routes by event name. For "innerAudio", the "method" field
 * picks a handler that checks innerAudioContextId and, where needed, a "data" object, normalises
 * its values, calls the manager and reports through the callback. The manager is built lazily on
 * first use, so onDestroy checks whether it exists before stopping contexts. speakerOn and
 * mixWithOther are readable state, set only by setInnerAudioOption.
 */
package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNull
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class InnerAudioApi constructor(
    private val host: Host
) : BaseApi(host.activity) {

    /**
     * Public read, private write; starts true and changes only when setAudioOption runs.
     */
    var speakerOn = true
        private set

    /**
     * Kept false whenever speakerOn is false, because setAudioOption overrides it after reading
     * both flags.
     */
    var mixWithOther = true
        private set

    /**
     * Held as a Lazy object, not only as a delegate, so onDestroy can call isInitialized() instead
     * of building a manager just to stop it.
     */
    private val innerAudioContextManagerLazy = lazy {
        InnerAudioContextManager(this, host)
    }

    private val innerAudioContextManager by innerAudioContextManagerLazy

    override fun apis(): Array<String> {
        return arrayOf(
            "innerAudio",
            "setInnerAudioOption",
        )
    }

    /**
     * Unknown event names are ignored and the callback is not called, while an unknown "method"
     * inside innerAudio fails through the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke $event, $param")
        when (event) {
            "innerAudio" -> handleMethod(param, callback)

            "setInnerAudioOption" -> setAudioOption(param, callback)

            else -> {}
        }
    }

    /**
     * Missing keys default to true. For example, {"speakerOn": false, "mixWithOther": true} ends
     * with both flags false, since mixing is switched off whenever the speaker is off.
     */
    private fun setAudioOption(param: JSONObject, callback: ICallback) {
        speakerOn = param.optBoolean("speakerOn", true)
        mixWithOther = param.optBoolean("mixWithOther", true)
        if (!speakerOn) {
            mixWithOther = false
        }
        callback.onSuccess(null)
    }

    private fun handleMethod(param: JSONObject, callback: ICallback) {
        // Fails before reading "method" if the isNull extension reports the parameter object.
        if (param.isNull()) {
            callback.onFail()
            return
        }

        // A missing or unrecognised method falls to the else branch and fails.
        when (param.optString("method")) {
            "stop" -> handleStop(param, callback)
            "play" -> handlePlay(param, callback)
            "pause" -> handlePause(param, callback)
            "seek" -> handleSeek(param, callback)
            "create" -> handleCreate(param, callback)
            "destroy" -> handleDestroy(param, callback)
            else -> callback.onFail()
        }
    }

    private fun handleStop(param: JSONObject, callback: ICallback) {
        // A missing id reads as blank, so it is caught here and echoed in errMsg.
        val contextId = param.optString("innerAudioContextId")
        if (!contextId.isNullOrBlank()) {
            innerAudioContextManager.stopContext(contextId)
            callback.onSuccess(null)
        } else {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $contextId"))
        }
    }

    /**
     * Sends new play settings to a context created earlier. The manager skips unknown ids, so
     * success is reported even when no context matches.
     */
    private fun handlePlay(param: JSONObject, callback: ICallback) {
        val contextId = param.optString("innerAudioContextId")
        if (!contextId.isNullOrBlank()) {
            val data = param.optJSONObject("data")
            if (data != null && !data.isNull()) {
                var src = data.optString("src")
                // Sources that are not http or https URLs are treated as applet paths and resolved
                // to absolute local files through the app config. Network URLs pass through
                // unchanged.
                if (src.isNotBlank() && !URLUtil.isNetworkUrl(src)) {
                    src = host.appConfig.getLocalFileAbsolutePath(context, src)
                }
                val startTime = data.optDouble("startTime", 0.0)
                // An absent isPlayMethod counts as true. A present one is used as given.
                val isPlayMethod = if (data.has("isPlayMethod")) {
                    data.optBoolean("isPlayMethod", false)
                } else true
                val autoplay = data.optBoolean("autoplay")
                val loop = data.optBoolean("loop")
                val volume = data.optDouble("volume", DEFAULT_PLAYBACK_RATE)
                // Clamped to 0.5..2.0. For example, 3.0 becomes 2.0, 0.25 becomes 0.5, and an
                // absent value gives 1.0.
                val playbackRate =
                    data.optDouble("playbackRate", DEFAULT_PLAYBACK_RATE).coerceAtLeast(MIN_PLAYBACK_RATE)
                        .coerceAtMost(MAX_PLAYBACK_RATE)
                // updateContext takes isPlayMethod and autoplay before startTime, an order that
                // differs from addContext, so these positional arguments must stay in this
                // sequence.
                innerAudioContextManager.updateContext(
                    contextId, src, isPlayMethod, autoplay, startTime, loop, volume.toFloat(),
                    playbackRate.toFloat()
                )
                callback.onSuccess(null)
            } else {
                callback.onFail(JSONObject().put("errMsg", "data is $data"))
            }
        } else {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $contextId"))
        }
    }

    private fun handlePause(param: JSONObject, callback: ICallback) {
        val contextId = param.optString("innerAudioContextId")
        if (!contextId.isNullOrBlank()) {
            innerAudioContextManager.pauseContext(contextId)
            callback.onSuccess(null)
        } else {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $contextId"))
        }
    }

    private fun handleSeek(param: JSONObject, callback: ICallback) {
        val contextId = param.optString("innerAudioContextId")
        if (!contextId.isNullOrBlank()) {
            val data = param.optJSONObject("data")
            if (data != null && !data.isNull()) {
                // An absent position seeks to 0.0. The manager adds fixed flags when it forwards
                // the seek.
                val position = data.optDouble("position", 0.0)
                innerAudioContextManager.seekContext(contextId, position)
                callback.onSuccess(null)
            } else {
                callback.onFail(JSONObject().put("errMsg", "data is $data"))
            }
        } else {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $contextId"))
        }
    }

    /**
     * Registers a context under the id. The manager first drops any entry with the same id, so
     * repeating create replaces the context rather than adding a second one.
     */
    private fun handleCreate(param: JSONObject, callback: ICallback) {
        val contextId = param.optString("innerAudioContextId")
        if (!contextId.isNullOrBlank()) {
            val data = param.optJSONObject("data")
            if (data != null && !data.isNull()) {
                var src = data.optString("src")
                if (src.isNotEmpty() && !URLUtil.isNetworkUrl(src)) {
                    src = host.appConfig.getLocalFileAbsolutePath(context, src)
                }
                // Negative start times are raised to 0.0, so -5 becomes 0.0. handlePlay passes
                // startTime through without this floor.
                val startTime = data.optDouble("startTime", 0.0).coerceAtLeast(0.0)
                val autoplay = data.optBoolean("autoplay")
                val loop = data.optBoolean("loop")
                val volume = data.optDouble("volume", DEFAULT_PLAYBACK_RATE)
                val playbackRate =
                    data.optDouble("playbackRate", DEFAULT_PLAYBACK_RATE).coerceAtLeast(MIN_PLAYBACK_RATE)
                        .coerceAtMost(MAX_PLAYBACK_RATE)
                innerAudioContextManager.addContext(
                    contextId, src, startTime, autoplay, loop, volume.toFloat(),
                    playbackRate.toFloat()
                )
                callback.onSuccess(null)
            } else {
                callback.onFail(JSONObject().put("errMsg", "data is $data"))
            }
        } else {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $contextId"))
        }
    }

    /**
     * After release the id is no longer in the manager's list, so later commands with it do
     * nothing while still reporting success.
     */
    private fun handleDestroy(param: JSONObject, callback: ICallback) {
        val contextId = param.optString("innerAudioContextId")
        if (!contextId.isNullOrBlank()) {
            innerAudioContextManager.releaseContext(contextId)
            callback.onSuccess(null)
        } else {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $contextId"))
        }
    }

    /**
     * Reading innerAudioContextManager directly would build a new manager through the lazy
     * delegate, so the check keeps teardown from creating one.
     */
    override fun onDestroy() {
        if (innerAudioContextManagerLazy.isInitialized()) {
            innerAudioContextManager.stopAll()
        }
    }

    companion object {
        private const val TAG = "InnerAudioContextModule"
        private const val DEFAULT_PLAYBACK_RATE = 1.0
        private const val MIN_PLAYBACK_RATE = 0.5
        private const val MAX_PLAYBACK_RATE = 2.0
    }
}
