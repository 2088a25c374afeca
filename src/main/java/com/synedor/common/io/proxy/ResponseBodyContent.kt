/*
 * Streams an OkHttp response body into a Ktor write channel, taking the content type and length
 * from the response. writeTo reads the input in 8 KB pieces, queues a copy of each, and writes the
 * queue oldest first with a flush per chunk. It stops at end of input or when the coroutine is
 * cancelled, closes the stream either way, and logs then rethrows any exception.
 */
package com.synedor.common.io.proxy

import io.github.logging.core.Logger
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Response
import java.io.InputStream

/**
 * Custom content to manage stream and backpressure integration to stream.
 */
internal class ResponseBodyContent(response: Response,
                                   private val stream: InputStream?,
) : OutgoingContent.WriteChannelContent() {
    override val contentType: ContentType? = response.body?.contentType()?.toString()?.let { ContentType.parse(it) }
    /**
     * OkHttp reports -1 for an unknown length, which becomes null so Ktor does not announce a
     * fixed length; 0 stays 0.
     */
    override val contentLength: Long? = response.body?.contentLength()?.takeIf { it >= 0 }

    override suspend fun writeTo(out: ByteWriteChannel) {
        // A null stream writes nothing; use closes the input even when writing throws.
        stream?.use { input ->
            val buffer = ByteArray(8 * 1024) // 8 KB read buffer
            val maxBufferSize = 3 * 1024 * 1024 // 3 MB max held in the queue
            val chunkQueue = ArrayDeque<ByteArray>() // Holds data awaiting write
            var totalBuffered = 0

            try {
                while (coroutineContext.isActive) {
                    val bytesRead = input.read(buffer)
                    // read returns -1 at end of input; a 0 result also ends the loop.
                    if (bytesRead <= 0) break

                    // The copy is needed because buffer is overwritten by the next read while the
                    // chunk may still sit in the queue.
                    val chunk = buffer.copyOfRange(0, bytesRead)
                    chunkQueue.addLast(chunk)
                    totalBuffered += chunk.size

                    // Buffer size check before reading more
                    while (coroutineContext.isActive && totalBuffered > maxBufferSize) {
                        Logger.info("⏳ Buffer full ($totalBuffered bytes). Waiting for client to consume...", tag = "@proxy")
                        chunkQueue.removeFirstOrNull()?.let {
                            out.writeFully(it, 0, it.size)
                            out.flush()
                            totalBuffered -= it.size
                        } ?: delay(100)
                    }

                    // Write out everything queued so far
                    while (coroutineContext.isActive && chunkQueue.isNotEmpty()) {
                        val next = chunkQueue.removeFirst()
                        out.writeFully(next, 0, next.size)
                        out.flush()
                        totalBuffered -= next.size
                    }
                }

                // Flush anything left in chunkQueue
                while (coroutineContext.isActive && chunkQueue.isNotEmpty()) {
                    val remaining = chunkQueue.removeFirst()
                    out.writeFully(remaining, 0, remaining.size)
                    out.flush()
                    totalBuffered -= remaining.size
                }

            } catch (e: Exception) {
                Logger.error("🚨 writeTo error: ${e.message}", error = e, tag = "@proxy")
                throw e // a cut stream must not end as if it were complete
            }
        }
    }
}
