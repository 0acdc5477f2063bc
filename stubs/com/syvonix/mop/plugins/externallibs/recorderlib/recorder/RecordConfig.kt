package com.syvonix.mop.plugins.externallibs.recorderlib.recorder

import android.media.AudioFormat
import android.media.MediaRecorder

/**
 * What to record: 16-bit PCM from [audioSource] at [sampleRate] on [channel], into [format], for
 * at most [duration] ms.
 */
class RecordConfig {

    internal var sampleRate = 16000
    internal var audioSource = MediaRecorder.AudioSource.MIC
    internal var recordDir = ""
    internal var format = Format.WAV
    internal var channel = AudioFormat.CHANNEL_IN_MONO
    internal var duration = Long.MAX_VALUE

    internal val channelCount get() = if (channel == AudioFormat.CHANNEL_IN_MONO) 1 else 2

    fun setSampleRate(sampleRate: Int) = apply { this.sampleRate = sampleRate }

    fun setAudioSource(audioSource: Int) = apply { this.audioSource = audioSource }

    fun setRecordDir(recordDir: String) = apply { this.recordDir = recordDir }

    fun setFormat(format: Format) = apply { this.format = format }

    fun setChannel(channel: Int) = apply { this.channel = channel }

    fun setDuration(duration: Long) = apply { this.duration = duration }

    fun getRecordDir() = recordDir

    fun getFormat() = format

    enum class Format(private val extension: String) {
        PCM(".pcm"), WAV(".wav"), AAC(".aac"), MP3(".mp3");

        fun getFileExtension() = extension
    }
}
