/*
 * Lets listeners watch a download as the caller reads it. A network interceptor swaps each
 * response body for an ObservedBody, whose source forwards every read. Each read reports the
 * running byte total against the body's content length as progress, and a copy of only the newly
 * read bytes as a chunk. The read that returns -1 reports done with a null chunk. Nothing is
 * reported until the body is read.
 */
package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

interface ProgressListener {
    fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean)
}

interface ChunkListener {
    fun onChunk(data: ByteArray?, contentLength: Long, isLastChunk: Boolean)
}

object ChunkedUtils {

    /**
     * Reports the response body to the listeners while the caller reads it: each piece read as a
     * chunk, and the bytes read so far as progress; the end of the body is the last chunk.
     */
    fun attach(builder: OkHttpClient.Builder, progressListener: ProgressListener?, chunkListener: ChunkListener?): OkHttpClient.Builder =
        builder.addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // Responses without a body pass through unchanged.
            val body = response.body() ?: return@addNetworkInterceptor response
            response.newBuilder().body(ObservedBody(body, progressListener, chunkListener)).build()
        }

    private class ObservedBody(
        private val body: ResponseBody,
        private val progressListener: ProgressListener?,
        private val chunkListener: ChunkListener?
    ) : ResponseBody() {

        /**
         * Built on the first source() call, so all reads share one forwarding source and one
         * running total.
         */
        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                private var total = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    val done = read == -1L
                    if (!done) total += read
                    progressListener?.onProgress(total, body.contentLength(), done)
                    // The new bytes sit at the end of sink, so the copy starts at sink.size() -
                    // read; e.g. a 100-byte sink after a 40-byte read copies bytes 60 to 99.
                    chunkListener?.onChunk(if (done) null else Buffer().also { sink.copyTo(it, sink.size() - read, read) }.readByteArray(), body.contentLength(), done)
                    return read
                }
            })
        }

        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun source(): BufferedSource = source
    }
}

fun OkHttpClient.Builder.withProgressListener(listener: ProgressListener): OkHttpClient.Builder =
    ChunkedUtils.attach(this, listener, null)
