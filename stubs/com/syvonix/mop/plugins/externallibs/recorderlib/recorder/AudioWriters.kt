package com.syvonix.mop.plugins.externallibs.recorderlib.recorder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

internal interface AudioWriter {
    fun write(bytes: ByteArray, length: Int)
    fun close()
}

internal class PcmWriter(file: File) : AudioWriter {
    private val out = FileOutputStream(file)

    override fun write(bytes: ByteArray, length: Int) = out.write(bytes, 0, length)

    override fun close() = out.close()
}

/**
 * PCM after a 44-byte RIFF header whose sizes are filled in on close.
 */
internal class WavWriter(file: File, private val config: RecordConfig) : AudioWriter {
    private val out = RandomAccessFile(file, "rw").apply { setLength(0); write(ByteArray(44)) }
    private var dataLength = 0L

    override fun write(bytes: ByteArray, length: Int) {
        out.write(bytes, 0, length)
        dataLength += length
    }

    override fun close() {
        val channels = config.channelCount
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataLength).toInt()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(channels.toShort()).putInt(config.sampleRate)
            .putInt(config.sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(dataLength.toInt())
        out.seek(0)
        out.write(header.array())
        out.close()
    }
}

/**
 * AAC-LC through MediaCodec, written as ADTS frames.
 */
internal class AacWriter(file: File, private val config: RecordConfig) : AudioWriter {
    private val out = FileOutputStream(file)
    private val info = MediaCodec.BufferInfo()
    private val bytesPerSecond = config.sampleRate * config.channelCount * 2L
    private var timeUs = 0L
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.sampleRate, config.channelCount)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000)
        configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        start()
    }

    override fun write(bytes: ByteArray, length: Int) = feed(bytes, length, false)

    override fun close() {
        feed(ByteArray(0), 0, true)
        codec.stop()
        codec.release()
        out.close()
    }

    private fun feed(bytes: ByteArray, length: Int, end: Boolean) {
        var offset = 0
        while (true) {
            val index = codec.dequeueInputBuffer(10_000)
            if (index >= 0) {
                val buffer = codec.getInputBuffer(index)!!.apply { clear() }
                val n = minOf(buffer.remaining(), length - offset)
                buffer.put(bytes, offset, n)
                offset += n
                val flags = if (end && offset == length) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                codec.queueInputBuffer(index, 0, n, timeUs, flags)
                timeUs += n * 1_000_000L / bytesPerSecond
                if (offset == length) return drain(end)
            }
            drain(false)
        }
    }

    private fun drain(untilEnd: Boolean) {
        while (true) {
            val index = codec.dequeueOutputBuffer(info, if (untilEnd) 10_000 else 0)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEnd) return
            if (index < 0) continue
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                val frame = ByteArray(info.size)
                codec.getOutputBuffer(index)!!.apply { position(info.offset) }.get(frame)
                out.write(adtsHeader(frame.size + 7))
                out.write(frame)
            }
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }

    private fun adtsHeader(length: Int): ByteArray {
        val rate = RATES.indexOf(config.sampleRate).let { if (it < 0) 4 else it }
        val channels = config.channelCount
        return byteArrayOf(0xFF.toByte(), 0xF1.toByte(), (0x40 or (rate shl 2) or (channels shr 2)).toByte(),
            ((channels and 3 shl 6) or (length shr 11)).toByte(), (length and 0x7FF shr 3).toByte(),
            ((length and 7 shl 5) or 0x1F).toByte(), 0xFC.toByte())
    }

    private companion object {
        val RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
