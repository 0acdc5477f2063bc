package com.syvonix.mop.plugins.externallibs.recorderlib.recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.FrameListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.StateListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.StopListener
import java.io.File
import kotlin.concurrent.thread

/**
 * In-project stand-in for the AudioRecord recorder library the record plug-in was written
 * against: records 16-bit PCM from AudioRecord on a worker thread into a PCM, WAV, AAC (ADTS,
 * MediaCodec) or MP3 (jump3r) file. Frames come on the worker thread, states and the stop on the main one.
 */
class RecordHelper private constructor() {

    enum class Status { IDLE, RECORDING, PAUSE, STOP, FINISH }

    @Volatile
    var status = Status.IDLE
        private set

    private val main = Handler(Looper.getMainLooper())
    private var frameListener: FrameListener? = null
    private var stateListener: StateListener? = null
    private var stopListener: StopListener? = null
    private var bufferSize = 0

    fun setOnFrameListener(listener: FrameListener) {
        frameListener = listener
    }

    fun setStateListener(listener: StateListener) {
        stateListener = listener
    }

    fun setStopListener(listener: StopListener) {
        stopListener = listener
    }

    fun prepare(config: RecordConfig): Int {
        bufferSize = AudioRecord.getMinBufferSize(config.sampleRate, config.channel, AudioFormat.ENCODING_PCM_16BIT)
        return bufferSize
    }

    fun start(filePath: String?, config: RecordConfig) {
        if (status != Status.IDLE) return
        val file = File(filePath ?: return error("record file path is null"))
        var audioRecord: AudioRecord? = null
        try {
            val record = AudioRecord(config.audioSource, config.sampleRate, config.channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            audioRecord = record
            check(record.state == AudioRecord.STATE_INITIALIZED) { "audio record init fail" }
            val writer = when (config.format) {
                RecordConfig.Format.PCM -> PcmWriter(file)
                RecordConfig.Format.WAV -> WavWriter(file, config)
                RecordConfig.Format.AAC -> AacWriter(file, config)
                RecordConfig.Format.MP3 -> Mp3Writer(file, config)
            }
            record.startRecording()
            setStatus(Status.RECORDING)
            thread(name = "RecordHelper") { record(record, writer, file, config) }
        } catch (e: Exception) {
            audioRecord?.release()
            error("start record fail: ${e.message}")
        }
    }

    fun pause() {
        if (status == Status.RECORDING) setStatus(Status.PAUSE)
    }

    fun resume() {
        if (status == Status.PAUSE) setStatus(Status.RECORDING)
    }

    fun stop() {
        if (status == Status.RECORDING || status == Status.PAUSE) status = Status.STOP
    }

    /**
     * Reads until stopped or [RecordConfig.duration] of audio is written; reads while paused are
     * dropped.
     */
    private fun record(record: AudioRecord, writer: AudioWriter, file: File, config: RecordConfig) {
        val frame = config.channelCount * 2
        val bytesPerSecond = config.sampleRate * frame.toLong()
        val maxBytes = if (config.duration > Long.MAX_VALUE / bytesPerSecond) Long.MAX_VALUE else config.duration * bytesPerSecond / 1000 / frame * frame
        val buffer = ByteArray(bufferSize)
        var recorded = 0L
        var failure: String? = null
        try {
            while (status != Status.STOP && recorded < maxBytes) {
                val n = record.read(buffer, 0, minOf(buffer.size.toLong(), maxBytes - recorded).toInt())
                if (n < 0) {
                    failure = "audio record read fail: $n"
                    break
                }
                if (n == 0 || status != Status.RECORDING) continue
                writer.write(buffer, n)
                recorded += n
                frameListener?.onFrame(buffer.copyOf(n))
            }
            writer.close()
        } catch (e: Exception) {
            failure = "record fail: ${e.message}"
        }
        record.stop()
        record.release()
        main.post {
            if (failure != null) return@post error(failure)
            setStatus(Status.FINISH)
            stopListener?.onStop(file, recorded * 1000 / bytesPerSecond)
            setStatus(Status.IDLE)
        }
    }

    private fun setStatus(status: Status) {
        this.status = status
        stateListener?.onStateChanged(status)
    }

    private fun error(message: String) {
        status = Status.IDLE
        stateListener?.onError(message)
    }

    companion object {
        private val instance = RecordHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
