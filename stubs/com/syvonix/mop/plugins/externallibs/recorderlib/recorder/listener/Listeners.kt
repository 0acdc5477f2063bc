package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import java.io.File

interface FrameListener {
    fun onFrame(bs: ByteArray)
}

interface StateListener {
    fun onStateChanged(status: RecordHelper.Status)
    fun onError(error: String)
}

interface StopListener {
    fun onStop(file: File, duration: Long)
}
