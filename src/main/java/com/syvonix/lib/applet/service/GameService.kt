package com.syvonix.lib.applet.service

import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File

/**
 * The script runtime of a game applet: the game's script runs in V8 (J2V8, whose native library
 * loads on Android only).
 */
class GameService(private val sourceDir: File) {

    fun start() {
        val v8 = runCatching { V8.createV8Runtime() }.onFailure { FLog.e(TAG, "V8 runtime", it) }.getOrNull() ?: return
        File(sourceDir, "game.js").takeIf { it.isFile }?.let { v8.executeVoidScript(it.readText(), it.path, 0) }
    }

    companion object {
        private const val TAG = "GameService"
    }
}
