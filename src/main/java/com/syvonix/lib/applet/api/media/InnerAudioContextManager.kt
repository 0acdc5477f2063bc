/*
 * Keeps audio contexts in an in-memory list and forwards play, pause, seek, stop and release
 * commands to the one whose id matches. Every lookup goes through getInnerAudioContext, so a
 * command for an unknown id does nothing. addContext removes earlier entries with the same id,
 * which keeps ids unique in the list.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.main.host.Host

class InnerAudioContextManager(
    private val api: InnerAudioApi?,
    private val host: Host
) {

    private val innerAudioContexts by lazy { mutableListOf<InnerAudioContext>() }

    fun addContext(
        id: String,
        src: String,
        startTime: Double,
        autoplay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
        videoFd: Long? = null,
        playbackEndListener: InnerAudioContext.PlaybackEndListener? = null
    ) {
        // The old entry is only dropped from the list, not stopped or destroyed, before the new
        // context is added.
        innerAudioContexts.removeAll { it.id == id }
        innerAudioContexts.add(
            InnerAudioContext(
                api, host.activity, host, id, src, startTime, false, autoplay,
                loop, volume, playbackRate, videoFd, playbackEndListener
            )
        )
    }

    /**
     * Returns the first match, which is the only one because addContext keeps ids unique.
     */
    fun getInnerAudioContext(id: String): InnerAudioContext? {
        return innerAudioContexts.find { it.id == id }
    }

    fun updateContext(
        id: String,
        src: String,
        isPlayMethod: Boolean,
        autoplay: Boolean,
        startTime: Double,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
        videoFd: Long? = null
    ) {
        getInnerAudioContext(id)?.play(
            src,
            isPlayMethod,
            autoplay,
            startTime,
            loop,
            volume,
            playbackRate, videoFd,
        )
    }

    fun seekContext(id: String, position: Double) {
        getInnerAudioContext(id)?.seek(true, position, true)
    }

    /**
     * Destroys the context, then removes it so that later lookups miss.
     */
    fun releaseContext(id: String) {
        getInnerAudioContext(id)?.let {
            it.destroy()
            innerAudioContexts.remove(it)
        }
    }

    /**
     * Destroys every context but leaves them in the list.
     */
    fun stopAll() {
        innerAudioContexts.forEach { it.destroy() }
    }

    fun pauseContext(id: String) {
        getInnerAudioContext(id)?.pause(true)
    }

    /**
     * Unlike releaseContext, this stops the context rather than destroying it before removing it
     * from the list.
     */
    fun destroyContext(id: String) {
        getInnerAudioContext(id)?.let {
            it.stop()
            innerAudioContexts.remove(it)
        }
    }

    fun stopContext(id: String) {
        getInnerAudioContext(id)?.stop()
    }
}
