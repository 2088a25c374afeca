/*
 * Forwards an incoming request as a GET to baseUrl plus the request URI, through an OkHttp client
 * built from the config with redirects disabled. Request headers are copied except host and
 * user-agent, and config headers are added only where no header of that name is already present.
 * The upstream status and the headers that isBodyHeader does not match go back to the caller, and
 * the body stream is handed to ResponseBodyContent. Any exception closes the upstream response and
 * answers 502 with its message.
 */
package com.synedor.common.io.proxy

import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.utils.HttpClientFactory
import io.github.logging.core.Logger
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import okhttp3.Request
import okhttp3.Response

/**
 * Reverse proxy that forwards GET requests through OkHttp.
 */
class ProxyHandler(
    config: JsonObjectWrapper,
    baseUrl: String
) : ProxyViewModel(config, baseUrl) {

    /**
     * If the config has no readable headers map, this falls back to an empty map, so nothing is
     * injected.
     */
    private val headers = lazy {
        runCatching { config.get("headers").asMap<String, String>() }.getOrDefault(HashMap()) // a map, or an object read from JSON
    }

    /**
     * With redirects off, a 3xx response and its headers pass back to the caller instead of being
     * followed.
     */
    private val client = lazy {
        HttpClientFactory()
            .createOkHttpClient(config)
            .newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    override suspend fun handle(call: ApplicationCall) {
        val path = call.request.uri
        val url = baseUrl + path
        Logger.b("Proxying \u2192 $url", tag = "@proxy")

        var upstream: Response? = null
        try {
            val builder = Request.Builder()
                .url(url)
                .get()

            // Forward original headers
            call.request.headers.forEach { key, values ->
                copyHeader(builder, key, values)
            }

            // Inject config headers that are not already set
            headers.value.forEach { (key, value) ->
                val request = builder.build()
                // The name check ignores case, so a config "accept" is skipped when the caller
                // already sent "Accept".
                if (request.headers.names().none { it.equals(key, ignoreCase = true) }) {
                    builder.addHeader(key, value)
                }
            }

            // header() replaces any Range values copied earlier with the first incoming value
            // only.
            call.request.headers[HttpHeaders.Range]?.let { 
                builder.header(HttpHeaders.Range, it) 
            }

            // The response is stored before anything later can throw, so the catch block can close
            // it.
            val proxyResponse = client.value.newCall(builder.build()).execute().also { upstream = it }
            
            call.response.status(HttpStatusCode.fromValue(proxyResponse.code))

            // Copy response headers
            for (i in 0 until proxyResponse.headers.size) {
                if (isBodyHeader(proxyResponse.headers.name(i))) continue
                call.response.headers.append(
                    proxyResponse.headers.name(i),
                    proxyResponse.headers.value(i)
                )
            }
            call.response.headers.append(HttpHeaders.AcceptRanges, "bytes")

            val body = proxyResponse.body?.byteStream()
            call.respond(ResponseBodyContent(proxyResponse, body))

        } catch (e: Exception) {
            // This is still null when execute itself threw.
            upstream?.close() // a failure after the call leaves no connection open
            Logger.c("Proxy error: ${e.message}", e, "@proxy")
            call.respondText(
                "Proxy error: ${e.message}",
                ContentType.Text.Plain,
                HttpStatusCode.BadGateway
            )
        }
    }

    private fun copyHeader(
        builder: Request.Builder,
        name: String,
        values: List<String>
    ) {
        val blocked = listOf("host", "user-agent")
        if (name.lowercase() !in blocked) {
            values.forEach { builder.addHeader(name, it) }
        }
    }
}
