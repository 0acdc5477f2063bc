package com.syvonix.mop.plugins.externallibs.recorderlib.recorder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.MPEGMode
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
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

/**
 * MP3 through jump3r's LAME port, wired by hand: its own front-end needs javax.sound.
 */
internal class Mp3Writer(file: File, config: RecordConfig) : AudioWriter {
    private val channels = config.channelCount
    private val lame = Lame()
    private val flags = run {
        val ga = GainAnalysis()
        val bs = BitStream()
        val presets = Presets()
        val qupvt = QuantizePVT()
        val qu = Quantize()
        val vbr = VBRTag()
        val ver = Version()
        val id3 = ID3Tag()
        val rv = Reservoir()
        val tak = Takehiro()
        val mpg = MPGLib()
        val intf = Interface()
        val common = Common()
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg)
        bs.setModules(ga, mpg, ver, vbr)
        id3.setModules(bs, ver)
        presets.setModules(lame)
        qu.setModules(bs, rv, qupvt, tak)
        qupvt.setModules(tak, rv, lame.enc.psy)
        rv.setModules(bs)
        tak.setModules(qupvt)
        vbr.setModules(lame, bs, ver)
        mpg.setModules(intf, common)
        intf.setModules(vbr, common)
        lame.lame_init().apply {
            num_channels = channels
            in_samplerate = config.sampleRate
            mode = if (channels == 1) MPEGMode.MONO else MPEGMode.JOINT_STEREO
            write_id3tag_automatic = false
            check(lame.lame_init_params(this) >= 0) { "mp3 encoder init fail" }
        }
    }
    private val out = FileOutputStream(file)

    override fun write(bytes: ByteArray, length: Int) {
        val samples = length / 2 / channels
        val left = IntArray(samples)
        val right = IntArray(samples)
        for (i in 0 until samples * channels) {
            val value = (bytes[2 * i].toInt() and 0xFF shl 16) or (bytes[2 * i + 1].toInt() shl 24)
            if (i % channels == 0) left[i / channels] = value else right[i / channels] = value
        }
        val buffer = ByteArray(samples * 5 / 4 + 7200)
        out.write(buffer, 0, lame.lame_encode_buffer_int(flags, left, if (channels == 1) left else right, samples, buffer, 0, buffer.size))
    }

    override fun close() {
        val buffer = ByteArray(7200)
        out.write(buffer, 0, lame.lame_encode_flush(flags, buffer, 0, buffer.size))
        lame.lame_close(flags)
        out.close()
    }
}
