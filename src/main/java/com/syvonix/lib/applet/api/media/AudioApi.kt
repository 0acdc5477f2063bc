/*
 * Plays short local voice clips for an applet through a lazily created InnerAudioContextManager,
 * keyed by the resolved file path. invoke routes each of the four event names listed in apis() to
 * its handler, and any other name gets no callback at all. currentFilePath holds the clip that
 * playVoice last started. pauseVoice and stopVoice act only on that clip, so they fail until a
 * play has succeeded.
 */
package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import org.json.JSONArray
import org.json.JSONObject

class AudioApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Created on first use, so an applet that never calls these voice events never builds the
     * manager.
     */
    private val innerAudioContextManager by lazy {
        InnerAudioContextManager(null, host)
    }
    /**
     * Path of the clip last started; null before any play and after stopVoice.
     */
    private var currentFilePath: String? = null

    override fun apis() = arrayOf(
            "playVoice",
            "pauseVoice",
            "stopVoice",
            "getAvailableAudioSources"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "playVoice" -> playVoice(param, callback)
            "pauseVoice" -> pauseVoice(callback)
            "stopVoice" -> stopVoice(callback)
            "getAvailableAudioSources" -> getAvailableAudioSources(callback)
        }
    }

    private fun playVoice(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }

        val filePath = resolveLocalPath(param.optString("filePath"))
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // optLong yields 0 when duration is absent, so a missing value fails here, as does any
        // zero or negative value such as -5.
        val duration = param.optLong("duration")
        if (duration <= 0L) {
            fail(callback, "duration invalid")
            return
        }

        // A context already registered for this path is reused instead of being created again.
        val innerAudioContext = innerAudioContextManager.getInnerAudioContext(filePath)
        if (innerAudioContext == null) {
            // Before a new clip is registered, the previous clip's context is destroyed, so
            // starting clip B while A is current drops A.
            currentFilePath?.let { innerAudioContextManager.destroyContext(it) }
            currentFilePath = filePath

            // The trailing lambda destroys the context registered for this path when the manager
            // invokes it.
            innerAudioContextManager.addContext(filePath, filePath, 0.0, false, false, 1.0f, 1.0f, duration) {
                innerAudioContextManager.destroyContext(filePath)
            }
            // Registration is followed by updateContext with the true flag, the same argument
            // shape that play receives in the reuse branch below.
            innerAudioContextManager.updateContext(filePath, filePath, true, false, 0.0, false, 1.0f, 1.0f, duration)
            callback.onSuccess(null)
        } else {
            currentFilePath = filePath
            innerAudioContext.play(filePath, true, false, 0.0, false, 1.0f, 1.0f, duration)
            callback.onSuccess(null)
        }
    }

    private fun pauseVoice(callback: ICallback) {
        val filePath = currentFilePath
        // The blank check covers both cases: no play has happened yet, or stopVoice has cleared
        // the path.
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }

        innerAudioContextManager.pauseContext(filePath)
        callback.onSuccess(null)
    }

    private fun stopVoice(callback: ICallback) {
        val filePath = currentFilePath
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // Clearing currentFilePath after destroying makes later pause or stop calls fail until a
        // new play succeeds.
        innerAudioContextManager.destroyContext(filePath)
        currentFilePath = null

        callback.onSuccess(null)
    }

    private fun getAvailableAudioSources(callback: ICallback) {
        // Returns a fixed list of five source names with errMsg getAvailableAudioSources:ok, and
        // never fails.
        val json = JSONObject()
        val jsonArray = JSONArray()
        jsonArray.put("auto")
        jsonArray.put("mic")
        jsonArray.put("camcorder")
        jsonArray.put("voice_recognition")
        jsonArray.put("voice_communication")
        json.put("audioSources", jsonArray)
        json.put("errMsg", "getAvailableAudioSources:ok")
        callback.onSuccess(json)
    }

    private fun resolveLocalPath(path: String?): String? {
        if (path.isNullOrBlank()) {
            return null
        }

        // Network URLs are rejected, so only local files can be played.
        if (URLUtil.isNetworkUrl(path)) {
            return null
        } else if (path.startsWith("finfile://")) {
            return host.appConfig.getLocalFileAbsolutePath(context, path)
        }

        return null
    }
}
