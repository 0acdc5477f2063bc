package com.syvonix.lib.applet.h.a

import android.media.MediaMetadataRetriever

object a_2 {
    fun a(retriever: MediaMetadataRetriever?) {
        try {
            retriever?.release()
        } catch (e: Exception) {
        }
    }
}
