/*
 * Exposes a "recorderManager" applet API that runs start, pause, resume and stop against the
 * recorder returned by RecordHelper.getInstance(), checking its status before each operation.
 * Start and resume first pass a "scope.record" authorization. Start then asks for the RECORD_AUDIO
 * runtime permission, builds a RecordConfig from the request's data object, attaches frame, state
 * and stop listeners, and begins writing to a timestamped file in the applet temp directory. Each
 * outcome goes back through the ICallback and is also pushed to the service JS bridge by
 * sendEvent. Audio frames go to an AudioFrameManager that is created lazily, reset on each start
 * and released in onDestroy.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.media.AudioFormat
import android.media.MediaRecorder
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.disableAuthorizedMsg
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.unauthorizedMsg
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.recorder.utils.DateUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.FrameListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.StateListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.StopListener
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The host supplies the activity, bridge messaging and usage notifications. Recorder status is
 * never stored here; it is always read from RecordHelper.getInstance().
 */
class RecordManagerPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Identity key passed to notifyUsingRecord and cancelUsing, so the host can pair this plugin's
     * start of recorder use with its later cancel.
     */
    private val id = hashCode()

    /**
     * Created on the first granted start and then reused. onDestroy checks isInitialized before
     * releasing it, because a plugin can be destroyed without any start having run.
     */
    private lateinit var audioFrameManager: AudioFrameManager

    /**
     * Lazy, so the scope manager is built from context and host.appId only when a start or resume
     * first needs it.
     */
    private val scopeManager by lazy { AppletScopeManager(context, host.appId) }

    /**
     * Runs cb only when the scope is granted. On denial it records a negative auth result, fails
     * the callback and emits onError with errno 103, so neither startRecord nor resume is reached.
     */
    private fun requestRecordScope(callback: ICallback, cb: () -> Unit) {
        val scopes = ScopeRequest()
        scopes.addScope("scope.record")
        scopeManager.requestScope(host, scopes) { success ->
            if (success) {
                cb()
            } else {
                scopeManager.authResultCallback("scope.record", false)
                callback.fail("auth deny")
                val jsonObject = JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail auth deny")
                    addProperty("errno", 103)
                }
                sendEvent("onError", jsonObject)
            }
        }
    }

    /**
     * Lazy. Its dirForWrite becomes the record directory and the parent of the output file in
     * startRecord.
     */
    private val tempDirProvider by lazy { AppletTempDirProvider.createByAppConfig(context, host.appConfig) }

    // frameSize is given in KB; the result is rounded up to a multiple of the buffer size
    private fun getFrameSize(frameSize: Long, minBufSize: Int): Long {
        // Clamping to at least 1 keeps the division from dividing by zero or a negative prepare
        // result.
        val bufSize = Math.max(1, minBufSize)
        // Example: frameSize 5 KB is 5120 bytes; with a buffer of 3528 that is 1.45 buffers,
        // rounded up to 2, giving 7056. A frameSize of 0 yields 0, and onFrame then forwards
        // nothing.
        return Math.ceil((frameSize * 1024).toDouble() / bufSize).toLong() * bufSize
    }

    /**
     * The error paths before the permission prompt each fail the callback and emit onError, then
     * return without touching the recorder.
     */
    private fun startRecord(event: String, param: JSONObject?, callback: ICallback) {
        if (null == param) {
            callback.fail("start record fail")
            val jsonObject = JsonObject().apply {
                addProperty("errMsg", "operateRecorder:fail start record fail")
            }
            sendEvent("onError", jsonObject)
            return
        }
        // Only IDLE may start. RECORDING is rejected with a specific message, and PAUSE or FINISH
        // fall through to the generic failure at the end.
        val status = RecordHelper.getInstance().status
        when (status) {
            RecordHelper.Status.RECORDING -> {
                callback.fail("audio is recording, don't start record again")
                val jsonObject = JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail audio is recording, don't start record again")
                }
                sendEvent("onError", jsonObject)
                return
            }
            RecordHelper.Status.IDLE -> {
                val recordDurationMs = 10 * 60 * 1000
                val duration = param.optInt("duration", 60 * 1000)
                // A zero or negative duration is rejected before any permission prompt appears.
                if (duration <= 0) {
                    callback.fail("start record fail")
                    val jsonObject = JsonObject().apply {
                        addProperty("errMsg", "operateRecorder:fail start record fail")
                    }
                    sendEvent("onError", jsonObject)
                    return
                }
                val sampleRate = param.optInt("sampleRate", 8000)
                val numberOfChannels = param.optInt("numberOfChannels", 2)
                val format = param.optString("format", "mp3")
                val frameSize = param.optLong("frameSize", 0)
                // Sizes above Int.MAX_VALUE are refused here. Negative or zero values pass and
                // simply disable frame delivery.
                if (frameSize > Int.MAX_VALUE) {
                    callback.fail("start record fail frameSize is greater than 2147483647")
                    val jsonObject = JsonObject().apply {
                        addProperty("errMsg", "operateRecorder:fail frameSize is greater than 2147483647")
                    }
                    sendEvent("onError", jsonObject)
                    return
                }
                val audioSource = param.optString("audioSource", "auto")
                // go() starts the permission request. Only the granted branch configures and
                // starts the recorder; the other two report the refusal.
                askForPermissions(host.activity, Manifest.permission.RECORD_AUDIO)
                    .onGranted {
                        // Tells the scope manager that the scope was granted, just as the failure
                        // branches report false.
                        scopeManager.authResultCallback("scope.record", true)
                        val config = RecordConfig().apply {
                            setSampleRate(sampleRate)
                            // Any unmatched string, including the default "auto", maps to
                            // MediaRecorder.AudioSource.DEFAULT.
                            val source = when (audioSource) {
                                "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                                "mic" -> MediaRecorder.AudioSource.MIC
                                "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                                "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                                else -> MediaRecorder.AudioSource.DEFAULT
                            }
                            setAudioSource(source)
                            setRecordDir(tempDirProvider.dirForWrite.absolutePath)
                            // Only PCM accepts both cases. "WAV" or "AAC" in upper case, or any
                            // unknown format, fall to MP3.
                            val frm = when (format) {
                                "PCM", "pcm" -> RecordConfig.Format.PCM
                                "wav" -> RecordConfig.Format.WAV
                                "aac" -> RecordConfig.Format.AAC
                                else -> RecordConfig.Format.MP3
                            }
                            setFormat(frm)
                            // Only exactly 1 gives mono; every other count, such as 0 or 3,
                            // records stereo.
                            val channel =
                                    if (numberOfChannels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
                            setChannel(channel)
                            setDuration(Math.min(duration, recordDurationMs).toLong())
                        }
                        if (!::audioFrameManager.isInitialized) {
                            audioFrameManager = AudioFrameManager(host)
                        }
                        // Reset runs on every start, including when the manager already existed
                        // from an earlier recording.
                        audioFrameManager.reset()
                        // prepare must run before getFrameSize because its return value is the
                        // buffer size that frames are rounded to.
                        val minBufferSize = RecordHelper.getInstance().prepare(config)
                        val bytePerFrame = getFrameSize(frameSize, minBufferSize)
                        RecordHelper.getInstance().setOnFrameListener(object : FrameListener {
                            override fun onFrame(bs: ByteArray) {
                                // Frames are forwarded only when the caller asked for frames and
                                // recording has not finished. The final flush comes from the state
                                // listener instead.
                                if (frameSize <= 0 || RecordHelper.getInstance().status == RecordHelper.Status.FINISH) {
                                    return
                                }
                                audioFrameManager.write(bs, bytePerFrame, false)
                            }
                        })
                        RecordHelper.getInstance().setStateListener(object : StateListener {
                            // RECORDING marks the recorder as in use. Any other state, including
                            // PAUSE, cancels that use, so a pause clears it until resume.
                            override fun onStateChanged(status: RecordHelper.Status) {
                                if (host is AppHost) {
                                    if (status == RecordHelper.Status.RECORDING) {
                                        host.notifyUsingRecord(id)
                                    } else {
                                        host.cancelUsing(id, true)
                                    }
                                }
                                // On FINISH a null chunk with the last flag set is written, so
                                // AudioFrameManager can emit whatever it still holds as the final
                                // frame.
                                if (status == RecordHelper.Status.FINISH) {
                                    audioFrameManager.write(null, bytePerFrame, true)
                                }
                            }

                            // Recorder errors end host usage and reach the bridge with errCode
                            // 10001 plus the recorder's message. The callback is not involved,
                            // since it already succeeded at start.
                            override fun onError(error: String) {
                                if (host is AppHost) {
                                    host.cancelUsing(id, true)
                                }
                                val jsonObject = JsonObject().apply {
                                    addProperty("errCode", 10001)
                                    addProperty("errMsg", error)
                                }
                                sendEvent("onError", jsonObject)
                            }
                        })
                        RecordHelper.getInstance().setStopListener(object : StopListener {
                            override fun onStop(file: File, duration: Long) {
                                val jsonObject = JsonObject().apply {
                                    addProperty("tempFilePath", "finfile://" + file.name)
                                    addProperty("duration", duration)
                                    addProperty("fileSize", file.length())
                                }
                                sendEvent("onStop", jsonObject)
                            }
                        })
                        // getFilePath returns null when the directory cannot be created, and that
                        // value is passed to start as it is.
                        RecordHelper.getInstance().start(getFilePath(config.getRecordDir(), config.getFormat()), config)
                        // Success and onStart are sent right after start() returns, without
                        // waiting for the state listener to report RECORDING.
                        callback.onSuccess(JSONObject())
                        sendEvent("onStart", JsonObject())
                    }
                    .onDenied { permissions ->
                        scopeManager.authResultCallback("scope.record", false)
                        // The callback and the bridge event both receive the denied permission
                        // list.
                        callback.unauthorized(event, permissions)
                        val jsonObject = JsonObject().apply {
                            addProperty("errMsg", unauthorizedMsg("operateRecorder", permissions))
                        }
                        sendEvent("onError", jsonObject)
                    }
                    .onDisallowByApplet {
                        scopeManager.authResultCallback("scope.record", false)
                        // This branch covers an applet that disallows the permission, as distinct
                        // from the user denying it.
                        callback.disableAuthorized(event)
                        val jsonObject = JsonObject().apply {
                            addProperty("errMsg", disableAuthorizedMsg("operateRecorder"))
                        }
                        sendEvent("onError", jsonObject)
                    }
                    .go()
                // Returns so the generic failure below is reached only by the PAUSE and FINISH
                // statuses.
                return
            }
            else -> {}
        }
        callback.fail("start record fail")
        val jsonObject = JsonObject().apply {
            addProperty("errMsg", "operateRecorder:fail start record fail")
        }
        sendEvent("onError", jsonObject)
    }

    /**
     * Returns dir + "/tmp_record_" + a timestamp at one-second resolution + the format's
     * extension, so two starts in the same second produce the same name.
     */
    private fun getFilePath(dir: String, format: RecordConfig.Format): String? {
        val state = DateUtils.createDir(dir)
        if (!state) {
            FLog.w("RecordManagerPlugin", "文件夹创建失败：$dir")
            return null
        }
        val fileName = String.format(Locale.getDefault(), "tmp_record_%s", DateUtils.format(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE)))
        return String.format(Locale.getDefault(), "%s/%s%s", dir, fileName, format.getFileExtension())
    }

    /**
     * Unlike the other operations, this receives the whole invoke param rather than its data
     * object, because it reads the top-level "type".
     */
    private fun pauseRecord(param: JSONObject, callback: ICallback) {
        val status = RecordHelper.getInstance().status
        when (status) {
            RecordHelper.Status.RECORDING -> {
                RecordHelper.getInstance().pause()
                callback.onSuccess(JSONObject())
                sendEvent("onPause", JsonObject())
                return
            }
            RecordHelper.Status.PAUSE -> {
                callback.fail("audio is pause, don't pause record again")
                val jsonObject = JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail audio is pause, don't pause record again")
                }
                sendEvent("onError", jsonObject)
                return
            }
            else -> {}
        }
        // A background-triggered pause in a state other than RECORDING or PAUSE returns silently,
        // with no callback or error event.
        if (param.has("type") && param.optString("type") == "onAppEnterBackground") {
            // App退到后台的通知触发
            return
        }
        // onFail carries no message here, unlike the status-specific failures above.
        callback.onFail()
        val jsonObject = JsonObject().apply {
            addProperty("errMsg", "operateRecorder:fail pause record fail")
        }
        sendEvent("onError", jsonObject)
    }

    /**
     * Resuming from PAUSE checks the "scope.record" scope again before calling resume, so a
     * revoked scope blocks it with errno 103.
     */
    private fun resumeRecord(callback: ICallback) {
        val status = RecordHelper.getInstance().status
        when (status) {
            RecordHelper.Status.RECORDING -> {
                callback.fail("audio is recording, don't resume record again")
                val jsonObject = JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail audio is recording, don't resume record again")
                }
                sendEvent("onError", jsonObject)
                return
            }
            RecordHelper.Status.PAUSE -> {
                requestRecordScope(callback) {
                    RecordHelper.getInstance().resume()
                    callback.onSuccess(JSONObject())
                    sendEvent("onResume", JsonObject())
                }
                return
            }
            else -> {}
        }
        // IDLE and FINISH both end here.
        callback.onFail()
        val jsonObject = JsonObject().apply {
            addProperty("errMsg", "operateRecorder:fail resume record fail")
        }
        sendEvent("onError", jsonObject)
    }

    /**
     * Stop sends no onStop itself; the StopListener set in startRecord emits it with the file
     * details.
     */
    private fun stopRecord(callback: ICallback) {
        val status = RecordHelper.getInstance().status
        when (status) {
            RecordHelper.Status.RECORDING,
            RecordHelper.Status.PAUSE -> {
                RecordHelper.getInstance().stop()
                callback.onSuccess(JSONObject())
                return
            }
            RecordHelper.Status.FINISH -> {
                callback.fail("audio is stop, don't stop record again")
                val jsonObject = JsonObject().apply {
                    addProperty("errMsg", "operateRecorder:fail audio is stop, don't stop record again")
                }
                sendEvent("onError", jsonObject)
                return
            }
            else -> {}
        }
        // Reached only from IDLE, before anything has started.
        callback.onFail()
        val jsonObject = JsonObject().apply {
            addProperty("errMsg", "operateRecorder:fail stop record fail")
        }
        sendEvent("onError", jsonObject)
    }

    /**
     * Every event travels as {"method": name, "data": payload} under the bridge name
     * "onRecorderManager", which is how the JS side tells the events apart.
     */
    private fun sendEvent(method: String, data: JsonObject) {
        val jsonObject = JsonObject().apply {
            addProperty("method", method)
            add("data", data)
        }
        host.sendToServiceJSBridge("onRecorderManager", jsonObject.toString())
    }

    /**
     * A single API name; each operation is chosen by the "method" field inside invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf("recorderManager")
    }

    /**
     * Only start receives the data object, and it passes the scope request first and then the
     * runtime permission. Unknown methods fail with no bridge event.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        val operate = param.optString("method")
        val operateParam = param.optJSONObject("data")
        when (operate) {
            "start" -> requestRecordScope(callback) { startRecord(event, operateParam, callback) }
            "pause" -> pauseRecord(param, callback)
            "stop" -> stopRecord(callback)
            "resume" -> resumeRecord(callback)
            else -> callback.onFail()
        }
    }

    /**
     * Stops a recording in any non-idle state, releases the frame manager if it exists and cancels
     * host usage, so a destroyed applet leaves no recording running.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (RecordHelper.getInstance().status != RecordHelper.Status.IDLE) {
            RecordHelper.getInstance().stop()
        }
        if (::audioFrameManager.isInitialized) {
            audioFrameManager.release()
        }
        if (host is AppHost) {
            host.cancelUsing(id, true)
        }
    }

}
