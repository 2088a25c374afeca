/*
 * Checks ProxyHandler and ProxyRouteHandler against a local origin. The origin records the last
 * request's URI and headers, adds an X-Origin header, and answers /chunked with a streamed body
 * and every other path with a 206 video/mp2t body. Each proxy is started through started, which
 * registers it for tearDown and blocks until start yields its URL. Tests send requests with
 * httpGet and compare what the origin saw with what the client got back. The cases cover header
 * merging, Range forwarding, passthrough of status and headers, an unreachable origin, and restart
 * after stop.
 */
package com.synedor.common.io

import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.httpGet
import com.synedor.common.io.proxy.ProxyHandler
import com.synedor.common.io.proxy.ProxyRouteHandler
import com.synedor.common.io.proxy.ProxyViewModel
import com.synedor.common.localServer
import com.synedor.common.url
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.utils.io.writeStringUtf8
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProxyTest {
    private var seenUri = ""
    private var seenHeaders = Headers.Empty
    private val origin = localServer { call ->
        seenUri = call.request.uri
        seenHeaders = Headers.build { appendAll(call.request.headers) }
        call.response.header("X-Origin", "yes")
        // The fixed 206 reply of 12 bytes lets tests check that status, Content-Type and
        // Content-Length come through the proxy unchanged.
        if (seenUri == "/chunked") call.respondBytesWriter { writeStringUtf8("chunked body") } else call.respondText("partial body", ContentType.parse("video/mp2t"), HttpStatusCode.PartialContent)
    }
    /**
     * Every proxy started in a test, so tearDown can stop them all before the origin goes down.
     */
    private val proxies = mutableListOf<ProxyViewModel>()

    @After
    fun tearDown() {
        proxies.forEach { it.stop() }
        origin.stop(0, 0)
    }

    /**
     * The proxy is added before awaiting, so it is still stopped in tearDown if start fails.
     */
    private fun started(proxy: ProxyViewModel): String = runBlocking { proxies.add(proxy); proxy.start().await() }

    @Test
    fun proxyHandlerForwardsRequestAndResponse() {
        val config = JsonObjectWrapper("""{"headers":{"X-Conf":"c","X-Client":"config"}}""") // as the player's command gives it
        val proxy = ProxyHandler(config, origin.url)
        val url = started(proxy)
        assertEquals(url, proxy.getUrl())

        // Both the client's headers and the config's headers reach the origin; for X-Client, which
        // both set, the client's value is expected to win.
        val response = httpGet("$url/live/a.ts?token=1", "X-Client" to "client", "Range" to "bytes=5-")

        assertEquals("/live/a.ts?token=1", seenUri)
        assertEquals("client", seenHeaders.get("X-Client"))
        assertEquals("c", seenHeaders.get("X-Conf"))
        assertEquals("bytes=5-", seenHeaders.get("Range"))
        // The test client's Java-http-client User-Agent must not be forwarded to the origin.
        assertTrue(seenHeaders.get("User-Agent")?.contains("Java-http-client") != true)
        assertEquals(206, response.statusCode())
        assertEquals("partial body", response.body())
        // allValues catches a doubled Content-Length; 12 is the byte length of "partial body".
        assertEquals(listOf("12"), response.headers().allValues("Content-Length"))
        assertEquals("yes", response.headers().firstValue("X-Origin").get())
        // The client is expected to see Accept-Ranges: bytes, so players know they can seek.
        assertEquals("bytes", response.headers().firstValue("Accept-Ranges").get())
    }

    @Test
    fun chunkedOriginsStreamThroughBothProxies() {
        // The chunked reply has no Content-Length, so each proxy has to stream it rather than wait
        // for a known size.
        for (proxy in listOf(ProxyHandler(JsonObjectWrapper(), origin.url), ProxyRouteHandler(JsonObjectWrapper(), origin.url))) {
            val response = httpGet("${started(proxy)}/chunked")
            assertEquals(200, response.statusCode())
            assertEquals("chunked body", response.body())
        }
    }

    @Test
    fun unreachableOriginGivesBadGateway() {
        // Binding port 0 and closing the socket leaves a port that was just free, so connecting to
        // it should fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        val url = started(ProxyHandler(JsonObjectWrapper(), "http://127.0.0.1:$closedPort"))
        val response = httpGet("$url/x")
        assertEquals(502, response.statusCode())
        // A failed upstream connection becomes a 502 whose body starts with a fixed prefix
        // followed by the error.
        assertTrue(response.body().startsWith("Proxy error: "))
    }

    @Test
    fun stopRemovesTheUrlAndStartRunsANewServer() {
        val proxy = ProxyHandler(JsonObjectWrapper(), origin.url)
        val first = started(proxy)
        proxy.stop()
        assertNull(proxy.getUrl())
        val second = started(proxy)
        assertNotEquals(first, second)
        assertEquals("partial body", httpGet("$second/again").body())
    }

    @Test
    fun proxyRouteHandlerStreamsThroughTheCronetSource() {
        val config = JsonObjectWrapper("""{"headers":{"X-Conf":"c"}}""")
        val url = started(ProxyRouteHandler(config, origin.url))

        val response = httpGet("$url/vod/b.mp4?q=2", "Range" to "bytes=100-")

        assertEquals("/vod/b.mp4?q=2", seenUri)
        assertEquals("bytes=100-", seenHeaders.get("Range"))
        assertEquals("c", seenHeaders.get("X-Conf"))
        assertEquals(206, response.statusCode())
        assertEquals("partial body", response.body())
        // The Cronet route must also keep the origin's content type rather than set its own.
        assertEquals("video/mp2t", response.headers().firstValue("Content-Type").get())
        assertEquals(listOf("12"), response.headers().allValues("Content-Length"))
        assertEquals("yes", response.headers().firstValue("X-Origin").get())
        assertEquals("bytes", response.headers().firstValue("Accept-Ranges").get())
    }
}
