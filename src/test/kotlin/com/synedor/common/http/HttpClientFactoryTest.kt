/*
 * Tests of HttpClientFactory's Ktor and OkHttp clients against a local server that answers by
 * path: a redirect, JSON, a 404, an echo of Content-Type, a Bearer-protected resource, and a JSON
 * DNS-over-HTTPS endpoint that records each query. createClient takes its options as SboxObject
 * members such as followRedirects, expectSuccess, useAuth or useZAuth. createOkHttpClient is
 * checked for DNS over HTTPS with caching and for presenting a PKCS12 client certificate to a TLS
 * server built inside the test. Each test gets a new server, which tearDown stops.
 */
package com.synedor.common.http

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import com.synedor.common.alarm.ConfigStore
import com.synedor.common.auth.BearerTokenProvider
import com.synedor.common.cache.CacheState
import com.synedor.common.cache.SboxObject
import com.synedor.common.localServer
import com.synedor.common.url
import com.synedor.common.utils.HttpClientFactory
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsRecordCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpClientFactoryTest {
    /**
     * The handler appends name/type for each DNS query it answers.
     */
    private val dnsQueries = mutableListOf<String>()
    private val server = localServer { call ->
        val auth = call.request.headers["Authorization"]
        // The query string is cut off, so a path matches whatever parameters come with it.
        when (call.request.uri.substringBefore('?')) {
            "/redirect" -> call.respondRedirect("/json")
            "/json" -> call.respondText("""{"a":"b"}""", ContentType.Application.Json)
            "/missing" -> call.respondText("", status = HttpStatusCode.NotFound)
            "/echo" -> call.respondText("${call.request.headers["Content-Type"]}")
            "/secure" -> if (auth == "Bearer new") call.respondText("welcome") else {
                // Any token other than new gets a 401 with a Bearer challenge, which is what
                // triggers a refresh in Ktor's auth plugin; the body echoes the header that was
                // received.
                call.response.header("WWW-Authenticate", "Bearer")
                call.respondText("$auth", status = HttpStatusCode.Unauthorized)
            }
            "/dns-query" -> {
                dnsQueries += call.request.queryParameters["name"] + "/" + call.request.queryParameters["type"]
                // A DoH JSON answer with status 0 and one A record, type 1, for media.test at
                // 127.0.0.1.
                call.respondText("""{"Status":0,"Answer":[{"name":"media.test","type":1,"data":"127.0.0.1"}]}""")
            }
        }
    }
    private val factory = HttpClientFactory()

    /**
     * Stops the server with no grace period and no timeout.
     */
    @After
    fun tearDown() = server.stop(0, 0)

    private fun get(path: String, vararg options: Pair<String, Any>) = runBlocking {
        // Each call builds its own client from the given options and closes it after one GET, so
        // options never carry over between requests.
        factory.createClient(SboxObject().apply { options.forEach { (k, v) -> put(k, v) } }).use { it.get(server.url + path) }
    }

    @Test
    fun redirectSuccessNegotiationAndDefaultRequestOptions() = runBlocking {
        // Redirects are followed unless followRedirects is false. A 404 comes back as a response
        // unless expectSuccess makes it throw.
        assertEquals(200, get("/redirect").status.value)
        assertEquals(302, get("/redirect", "followRedirects" to false).status.value)
        assertEquals(404, get("/missing").status.value)
        assertThrows(ClientRequestException::class.java) { get("/missing", "expectSuccess" to true) }
        // useContentNegotiation lets body decode JSON into a kotlinx JsonObject, and
        // useDefaultRequest gives requests application/json as their Content-Type.
        assertEquals("b", get("/json", "useContentNegotiation" to true).body<JsonObject>()["a"]!!.jsonPrimitive.content)
        assertEquals("application/json", get("/echo", "useDefaultRequest" to true).bodyAsText())
    }

    @Test
    fun useAuthSendsTheProviderTokensAndRefreshesAfter401() = runBlocking {
        val refreshed = mutableListOf<String>()
        val provider = object : BearerTokenProvider {
            // The first attempt sends old, which the server refuses.
            override suspend fun loadTokens() = BearerTokens("old", "r1")
            override suspend fun refreshTokens(oldTokens: BearerTokens): BearerTokens {
                refreshed += oldTokens.accessToken
                return BearerTokens("new", "r2")
            }
        }
        // With useAuth and a tokenProvider, the 401 makes the client call refresh once with the
        // old tokens, and the retry with new succeeds.
        val response = get("/secure", "useAuth" to true, "tokenProvider" to provider)
        assertEquals("welcome", response.bodyAsText())
        assertEquals(listOf("old"), refreshed)
    }

    @Test
    fun useZAuthSendsTheStoredTokenAndRefreshesItThroughTheApp() = runBlocking {
        // useZAuth reads its tokens from the auth object in ConfigStore instead of from a
        // provider.
        ConfigStore.config["auth"] = SboxObject("""{"accessToken":"old","refreshToken":"r1"}""")
        // The refresh goes through callApp: on refreshToken, the app writes new tokens into the
        // config and answers result 0.
        CacheState.callApp = { request ->
            if (request["func"].asString() == "refreshToken") {
                ConfigStore.config["auth"] = SboxObject("""{"accessToken":"new","refreshToken":"r2"}""")
                """{"result":0}"""
            } else ""
        }
        assertEquals("welcome", get("/secure", "useZAuth" to true).bodyAsText())
        // When the app answers result 1, the retry still sends old, so the 401 reaches the caller
        // as a response.
        CacheState.callApp = { """{"result":1}""" }
        ConfigStore.config["auth"] = SboxObject("""{"accessToken":"old","refreshToken":"r1"}""")
        assertEquals(401, get("/secure", "useZAuth" to true).status.value)
    }

    @Test
    fun dnsOverHttpsResolvesThroughTheConfiguredServerAndCaches() = runBlocking {
        // The DoH endpoint is taken from the sbox.doh.url system property.
        System.setProperty("sbox.doh.url", "${server.url}/dns-query")
        // A host listed in CacheState.items with an ip is answered from that entry without any
        // query.
        CacheState.items.add(SboxObject("""{"host":"pinned.test","ip":"127.0.0.2"}"""))
        assertEquals("127.0.0.1", factory.resolveIp("media.test"))
        assertEquals("127.0.0.2", factory.resolveIp("pinned.test"))
        // media.test is queried for A records (type 1) and AAAA records (type 28), and pinned.test
        // is never queried.
        assertEquals(listOf("media.test/1", "media.test/28"), dnsQueries)

        val port = server.url.substringAfterLast(':')
        val client = factory.createOkHttpClient(SboxObject("""{"useDoh":true}"""))
        // With useDoh, the OkHttp client resolves media.test through the DoH answer and reaches
        // the local server on its port.
        client.newCall(Request.Builder().url("http://media.test:$port/json").build()).execute().use {
            assertEquals("""{"a":"b"}""", it.body!!.string())
        }
        // Still two queries, so the OkHttp look-up used the cached answer.
        assertEquals(2, dnsQueries.size)
        // Counts this process's open file descriptors that link to an okhttpcache journal; reading
        // /proc needs Linux.
        val journals = File("/proc/self/fd").listFiles()!!.count { runCatching { Files.readSymbolicLink(it.toPath()).endsWith("okhttpcache/journal") }.getOrDefault(false) }
        assertEquals(1, journals) // one disk cache for the look-ups and the clients
        // Cached answers are kept by host in DnsRecordCodec.dohCacheMap, and reset empties it.
        assertTrue(DnsRecordCodec.dohCacheMap.containsKey("media.test"))
        factory.reset()
        assertTrue(DnsRecordCodec.dohCacheMap.isEmpty())
    }

    @Test
    fun getFreePortGivesAFreePort() {
        // The returned port can still be bound right afterwards.
        ServerSocket(factory.getFreePort()).close()
    }

    @Test
    fun pfxClientCertificateIsPresentedToATlsServer() {
        val dir = Files.createTempDirectory("tls").toFile()
        // Runs the JDK keytool in the temp directory with PKCS12 stores and one shared password,
        // failing with keytool's error output.
        fun keytool(vararg args: String) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(listOf(keytool) + args + listOf("-storepass", "secret", "-storetype", "PKCS12")).directory(dir).start()
            check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) { p.errorStream.bufferedReader().readText() }
        }
        val gen = arrayOf("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2")
        keytool(*gen, "-alias", "server", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", "server.p12")
        keytool(*gen, "-alias", "client", "-dname", "CN=pfx-client", "-keystore", "client.p12")
        keytool("-exportcert", "-alias", "server", "-keystore", "server.p12", "-file", "server.cer")
        // A trust store holding only the server certificate.
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "trust.p12")
        // The trust store is given through the javax.net.ssl system properties, and the test
        // relies on the client picking them up for server trust.
        System.setProperty("javax.net.ssl.trustStore", File(dir, "trust.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")

        val serverKeys = KeyManagerFactory.getInstance("SunX509").apply {
            init(KeyStore.getInstance("PKCS12").apply { load(File(dir, "server.p12").inputStream(), "secret".toCharArray()) }, "secret".toCharArray())
        }
        // Accepts any client certificate, so the server needs no issuer list, and the response
        // shows which certificate arrived.
        val acceptAnyClient = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val tls = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        tls.httpsConfigurator = object : HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(serverKeys.keyManagers, arrayOf(acceptAnyClient), null) }) {
            override fun configure(params: HttpsParameters) {
                // needClientAuth makes the handshake fail unless the client presents a
                // certificate.
                params.setSSLParameters(sslContext.defaultSSLParameters.apply { needClientAuth = true })
            }
        }
        tls.createContext("/") { exchange ->
            val peer = (exchange as HttpsExchange).sslSession.peerPrincipal.name.toByteArray()
            exchange.sendResponseHeaders(200, peer.size.toLong())
            exchange.responseBody.use { it.write(peer) }
        }
        tls.start()
        try {
            val pfx = SboxObject().apply {
                // pfxInfo carries the PKCS12 file as Base64 in str, together with its password.
                put("str", Base64.getEncoder().encodeToString(File(dir, "client.p12").readBytes()))
                put("password", "secret")
            }
            val client = factory.createOkHttpClient(SboxObject().apply { put("pfxInfo", pfx) })
            client.newCall(Request.Builder().url("https://127.0.0.1:${tls.address.port}/").build()).execute().use {
                // The server received the certificate from client.p12.
                assertEquals("CN=pfx-client", it.body!!.string())
            }
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            tls.stop(0)
        }
    }
}
