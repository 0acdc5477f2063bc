/*
 * Releases a metadata retriever, doing nothing for null and swallowing any exception release
 * throws.
 */
package com.syvonix.lib.applet.media.video

import android.media.MediaMetadataRetriever

object MediaRetrievers {
    fun releaseQuietly(retriever: MediaMetadataRetriever?) {
        try {
            retriever?.release()
        } catch (e: Exception) {
        }
    }
}
