/*
 * Builds OkHttp clients and Ktor HttpClients from a JsonObjectWrapper of options, and resolves
 * host names over DNS-over-HTTPS. createClient first calls createOkHttpClient, which sets up TLS
 * from the default trust store plus an optional PKCS12 client certificate, header logging, pooling
 * and timeouts, and can swap in a DoH resolver. configureClient then gives that OkHttp client to
 * the Ktor engine and installs plugins chosen by option flags. A 10 MiB disk cache and a DoH
 * lookup client live in the companion, so all instances share them. reset clears
 * DnsRecordCodec.dohCacheMap.
 */
package com.synedor.common.utils

import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.cache.CacheState
import com.synedor.common.auth.BearerTokenProvider
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.AuthConfig
import io.ktor.client.plugins.auth.providers.BearerAuthConfig
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsRecordCodec
import okhttp3.dnsoverhttps.SboxDnsOverHttps
import okhttp3.logging.HttpLoggingInterceptor
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class HttpClientFactory : HttpClientProvider {
    companion object {
        // One disk cache on the cache directory and one client for the host look-ups, not one per call
        private val cache by lazy { Cache(File("cacheDir", "okhttpcache"), 10L * 1024 * 1024) }
        /**
         * Built with useDoh false, so this client looks up the DoH server itself through OkHttp's
         * default system DNS and does not depend on another DoH resolver; the shared cache is
         * added afterwards.
         */
        private val dohClient by lazy {
            HttpClientFactory().createOkHttpClient(JsonObjectWrapper().apply { set("useDoh", false) })
                .newBuilder().cache(cache).build()
        }
    }

    /**
     * Passing a null KeyStore makes the factory use the platform's default trusted certificates.
     * Only X509 managers are kept, and any failure yields an empty array.
     */
    private fun createTrustManagers(): Array<TrustManager> =
        try {
            TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers
                .filterIsInstance<X509TrustManager>()
                .toTypedArray<TrustManager>()
        } catch (_: Exception) {
            arrayOf<TrustManager>()
        }

    private fun createSslSocketFactory(
        options: JsonObjectWrapper,
        trustManagers: Array<TrustManager>,
    ): SSLSocketFactory {
        // A missing pfxInfo gives an empty wrapper, which has size 0, so the context is built
        // without a client certificate.
        val pfxInfo = options["pfxInfo"].asObject(JsonObjectWrapper())
        if (pfxInfo.size() == 0) {
            return SSLContext.getInstance("SSL").apply { init(null, trustManagers, SecureRandom()) }.socketFactory
        }

        return try {
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            val clientKeyStore = KeyStore.getInstance("PKCS12")
            // "str" holds the PKCS12 store as Base64, and the same password opens both the store
            // and its key; any decode or load error drops to the context at the catch, which has
            // no key managers.
            val keyStore = ByteArrayInputStream(Base64.getDecoder().decode(pfxInfo.getString("str")))
            clientKeyStore.load(keyStore, pfxInfo.getString("password").toCharArray())
            kmf.init(clientKeyStore, pfxInfo.getString("password").toCharArray())
            SSLContext.getInstance("SSL").apply { init(kmf.keyManagers, trustManagers, SecureRandom()) }.socketFactory
        } catch (_: Exception) {
            SSLContext.getInstance("SSL").apply { init(null, trustManagers, SecureRandom()) }.socketFactory
        }
    }

    /**
     * A new resolver is built on each call. It shares dohClient and its cache, and takes
     * CacheState.items as its urlInfos.
     */
    override suspend fun resolveIp(host: String): String =
        SboxDnsOverHttps
            .Builder()
            .client(dohClient)
            .url(dohUrl().toHttpUrl())
            .urlInfos(CacheState.items)
            .build()
            .getIpAddress(host)

    // The DNS-over-HTTPS server; a setting so that runs can point it at another one
    private fun dohUrl(): String = System.getProperty("sbox.doh.url", "https://1.1.1.1/dns-query")

    /**
     * Port 0 lets the OS choose a free port; the socket is closed by use before the number is
     * returned.
     */
    override fun getFreePort(): Int = ServerSocket(0).use { it.localPort }

    override fun reset() {
        DnsRecordCodec.dohCacheMap.clear()
    }

    fun createOkHttpClient(options: JsonObjectWrapper): OkHttpClient {
        val trustManagers = createTrustManagers()
        val sslSocketFactory = createSslSocketFactory(options, trustManagers)

        // HEADERS logs request and response lines and headers but not bodies.
        val httpLog =
            HttpLoggingInterceptor()
                .apply {
                    level = HttpLoggingInterceptor.Level.HEADERS
                    // Keep bearer tokens out of the header log
                    redactHeader("Authorization")
                }

        val okHttpClient =
            OkHttpClient
                .Builder()
                .addInterceptor(httpLog)
                .followRedirects(options["followRedirects"].asBoolean(true))
                .sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                // pool
                .connectionPool(
                    ConnectionPool(
                        32, // maxIdleConnections
                        5,
                        TimeUnit.MINUTES, // keepAliveDuration
                    ),
                ).connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

        // When useDoh is false or absent, the client uses system DNS and no disk cache.
        if (!options["useDoh"].asBoolean(false)) {
            return okHttpClient
        }

        // The DoH path adds the shared cache, lets the resolver send its queries through that
        // cached client, returns only IPv4 addresses, and then builds the final client with that
        // resolver as its dns.
        return okHttpClient
            .newBuilder()
            .cache(cache)
            .build()
            .let { cachedClient ->
                val urlInfos = options["urlInfos"].value as? ArrayList<*> ?: arrayListOf<Any>()
                SboxDnsOverHttps
                    .Builder()
                    .client(cachedClient)
                    .url(dohUrl().toHttpUrl())
                    .urlInfos(urlInfos)
                    .includeIPv6(false)
                    .build()
                    .let { dnsOverHttps ->
                        cachedClient.newBuilder().dns(dnsOverHttps).build()
                    }
            }
    }

    /**
     * All OkHttp settings come from createOkHttpClient; Ktor's own config is applied on top of it
     * in configureClient.
     */
    override fun createClient(options: JsonObjectWrapper): HttpClient {
        val okHttpClient = createOkHttpClient(options)
        return HttpClient(OkHttp) {
            configureClient(options, okHttpClient, this)
        }
    }


    private fun configureClient(
        options: JsonObjectWrapper,
        okHttpClient: OkHttpClient,
        config: HttpClientConfig<OkHttpConfig>,
    ) {
        // Each value is set only when its key is present, so Ktor's defaults hold otherwise; this
        // followRedirects is Ktor's setting, separate from the OkHttp one read from the same key.
        if (options.hasKey("expectSuccess")) {
            config.expectSuccess = options["expectSuccess"].asBoolean()
        }

        if (options.hasKey("followRedirects")) {
            config.followRedirects = options["followRedirects"].asBoolean()
        }

        // The engine is handed the preconfigured OkHttp client.
        config.engine { configureEngine(okHttpClient, this) }

        // Configure HttpTimeout plugin
        config.install(HttpTimeout) { configureTimeouts(this) }

        // Configure ContentNegotiation if enabled
        if (options["useContentNegotiation"].asBoolean(fallback = false)) {
            // If installing an optional plugin throws, the client is still built, just without
            // that plugin.
            try {
                config.install(ContentNegotiation) { configureContentNegotiation(this) }
            } catch (_: Exception) {
            }
        }

        // Configure DefaultRequest if enabled
        if (options["useDefaultRequest"].asBoolean(fallback = false)) {
            try {
                config.install(DefaultRequest) { configureDefaultRequest(this) }
            } catch (_: Exception) {
            }
        }

        // Configure Auth plugin from options
        if (options["useAuth"].asBoolean(fallback = false)) {
            try {
                // tokenProvider must be a BearerTokenProvider; anything else throws, the catch
                // swallows it, and Auth is not installed.
                val value = options["tokenProvider"].value
                if (value !is BearerTokenProvider) {
                    throw IllegalArgumentException(
                        "Value is not of type " + BearerTokenProvider::class.simpleName + ": " + value,
                    )
                }
                config.install(Auth) { configureAuthWithProvider(value, this) }
            } catch (_: Exception) {
            }
        }

        // useZAuth installs bearer auth whose tokens come from ResultSuspendLambda and
        // RefreshTokenSuspendLambda instead of a caller's provider.
        if (options["useZAuth"].asBoolean(fallback = false)) {
            try {
                config.install(Auth) { configureAuthDefaults(this) }
            } catch (_: Exception) {
            }
        }
    }

    private fun configureEngine(
        okHttpClient: OkHttpClient,
        engine: OkHttpConfig,
    ) {
        // Ktor then uses this OkHttp client as its engine client.
        engine.preconfigured = okHttpClient
    }

    private fun configureTimeouts(timeout: HttpTimeoutConfig) {
        with(timeout) {
            // 30000 ms is 30 s for the whole request, for connecting and for socket inactivity.
            requestTimeoutMillis = 30000
            connectTimeoutMillis = 30000
            socketTimeoutMillis = 30000
        }
    }

    private fun configureContentNegotiation(contentNegotiation: ContentNegotiationConfig) {
        contentNegotiation.json(
            Json {
                configureJson(this)
            },
        )
    }

    private fun configureJson(builder: JsonBuilder) {
        with(builder) {
            // ignoreUnknownKeys lets responses carry fields the target class lacks, and isLenient
            // accepts JSON that is not strictly formatted.
            prettyPrint = true
            ignoreUnknownKeys = true
            isLenient = true
        }
    }

    private fun configureDefaultRequest(defaultRequest: DefaultRequest.DefaultRequestBuilder) {
        // Every request gets a JSON Content-Type header by default.
        defaultRequest.header(HttpHeaders.ContentType, ContentType.Application.Json)
    }

    private fun configureAuthWithProvider(
        tokenProvider: BearerTokenProvider,
        auth: AuthConfig,
    ) {
        auth.bearer {
            configureBearerWithProvider(tokenProvider, this)
        }
    }

    private fun configureBearerWithProvider(
        tokenProvider: BearerTokenProvider,
        bearerConfig: BearerAuthConfig,
    ) {
        bearerConfig.loadTokens {
            // loadTokens runs when Ktor first needs bearer tokens.
            tokenProvider.loadTokens()
        }

        bearerConfig.refreshTokens {
            // Ktor calls this after a 401 response; if no tokens were loaded before, there is
            // nothing to refresh, and error throws.
            val oldTokens = oldTokens ?: error("No old tokens to refresh")
            tokenProvider.refreshTokens(oldTokens)
        }
    }

    private fun configureAuthDefaults(auth: AuthConfig) {
        auth.bearer {
            configureBearerDefaults(this)
        }
    }

    private fun configureBearerDefaults(bearerConfig: BearerAuthConfig) {
        bearerConfig.loadTokens {
            ResultSuspendLambda().loadTokens()
        }

        bearerConfig.refreshTokens {
            // The refresh params are passed on, which gives the lambda access to the old tokens
            // and the client.
            RefreshTokenSuspendLambda().runRefreshToken(this)
        }
    }
}
