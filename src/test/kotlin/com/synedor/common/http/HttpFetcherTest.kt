/*
 * Exercises HttpFetcher's GET and POST against a local server. The server's handler records each
 * request's path, X-App header, content type without parameters and body into seen. It then
 * answers by path with gzip-encoded JSON, a 404, or plain text. Every request map comes from
 * request, which puts in the server URL and the X-App header, so checks on seen show what the
 * fetcher actually sent. Each test reads seen only after the awaited call returns, so the handler
 * has already run for that request.
 */
package com.synedor.common.http

import com.synedor.common.cache.SboxObject
import com.synedor.common.localServer
import com.synedor.common.url
import com.synedor.common.utils.GzipCodec
import io.ktor.client.request.forms.formData
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpFetcherTest {
    /**
     * Overwritten by every request, so each assertion on it reflects only the most recent call.
     */
    private var seen = ""
    private val server = localServer { call ->
        seen = "${call.request.uri} ${call.request.headers["X-App"]} ${call.request.contentType().withoutParameters()} ${call.receiveText()}"
        when (call.request.uri) {
            "/gzip" -> call.respondBytes(GzipCodec().encode("""{"packed":true}"""))
            "/missing" -> call.respondText("gone", status = HttpStatusCode.NotFound)
            else -> call.respondText("plain reply", ContentType.Text.Plain)
        }
    }

    @After
    fun tearDown() = server.stop(0, 0)

    /**
     * Builds the map HttpFetcher reads: url and headers first, then any extra keys such as body or
     * formData; an extra key named url or headers would replace the default.
     */
    private fun request(path: String, vararg entries: Pair<String, Any>) = SboxObject().apply {
        put("url", server.url + path)
        put("headers", hashMapOf("X-App" to "synedor"))
        entries.forEach { (k, v) -> put(k, v) }
    }

    @Test
    fun getSendsHeadersAndDecodesGzipOrPlainBodies() = runBlocking {
        assertEquals("""{"packed":true}""", HttpFetcher.requestGet(request("/gzip")))
        assertEquals("/gzip synedor */* ", seen)
        assertEquals("plain reply", HttpFetcher.requestGet(request("/plain")))
    }

    @Test
    fun postSendsAStringBodyOrMultipartFormData() = runBlocking {
        assertEquals("plain reply", HttpFetcher.requestPost(request("/post", "body" to "hello")))
        assertEquals("/post synedor text/plain hello", seen)

        val form = formData { append("field", "value-1") }
        assertEquals("plain reply", HttpFetcher.requestPost(request("/form", "formData" to form)))
        assertTrue(seen, seen.startsWith("/form synedor multipart/form-data "))
        assertTrue(seen, seen.contains("name=field") && seen.contains("value-1"))
    }

    @Test
    fun errorStatusGivesErrCodeAndFailureGivesEmpty() = runBlocking {
        // A 404 becomes a JSON object holding the numeric code and the reason phrase, not the body
        // text "gone".
        assertEquals("""{"errCode":404,"errMsg":"Not Found"}""", HttpFetcher.requestGet(request("/missing")))
        assertEquals("""{"errCode":404,"errMsg":"Not Found"}""", HttpFetcher.requestPost(request("/missing", "body" to "x")))
        // Nothing listens on loopback port 1, so the connection fails and both calls are expected
        // to return an empty string rather than throw.
        val nowhere = SboxObject().apply { put("url", "http://127.0.0.1:1/") }
        assertEquals("", HttpFetcher.requestGet(nowhere))
        assertEquals("", HttpFetcher.requestPost(nowhere))
    }
}
