package com.synedor.common.io.proxy

import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.io.CronetSource
import io.github.logging.core.Logger
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * An [OutgoingContent] that streams bytes from a [CronetSource] directly
 * into the Ktor server response channel, using the type and length from the response's headers.
 */
class ProxyBodyContent(
    response: JsonObjectWrapper,
    private val source: CronetSource,
) : OutgoingContent.WriteChannelContent() {

    /** Content-Type from the response's headers. Null if missing or unparseable. */
    override val contentType: ContentType? = try {
        // Any failure, including a missing header, leaves the type undeclared and does not fail
        // construction.
        ContentType.parse(response.get("headers").getField(HttpHeaders.ContentType).asString())
    } catch (e: Exception) {
        null
    }

    /** Content-Length from the response's headers. Null if missing or unreadable. */
    override val contentLength: Long? = try {
        response.get("headers").getField(HttpHeaders.ContentLength).asString().toLong()
    } catch (e: Exception) {
        null
    }

    /**
     * Streams in 8 KiB chunks until EOF, cancellation or a closed response channel. The last two
     * end without an error.
     */
    override suspend fun writeTo(out: ByteWriteChannel) {
        val buf = ByteArray(8192)
        try {
            while (coroutineContext.isActive && !out.isClosedForWrite) {
                val n = try {
                    source.read(buf)
                } catch (e: Exception) {
                    Logger.c("Source read error: ${e.message}", e, "@proxy")
                    throw e // a cut stream must not end as if it were complete
                }
                // A read of zero also counts as EOF, so the loop never spins on empty reads.
                if (n <= 0) break // EOF
                try {
                    out.writeFully(buf, 0, n)
                    // Flushing after each chunk sends it to the client as soon as it is read.
                    out.flush()
                } catch (e: Exception) {
                    Logger.c("Write error: ${e.message}", e, "@proxy")
                    throw e
                }
            }
        } catch (e: Exception) {
            // Errors from the inner handlers are logged a second time here before being rethrown.
            Logger.c("Unexpected writeTo error: ${e.message}", e, "@proxy")
            throw e
        }
    }

}
