/*
 * Serves each proxied GET by replaying it through a Cronet source and streaming the upstream
 * answer back. The handler reads the start of any Range header and builds a JSON request from the
 * shared config and the incoming URI. It opens the source at that offset, then copies the upstream
 * status and headers before handing the body to ProxyBodyContent. Any failure becomes a 502
 * carrying the error message, and the source is closed on every path.
 */
package com.synedor.common.io.proxy

import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.cache.SboxValue
import com.synedor.common.io.CronetSourceFactory
import io.github.logging.core.Logger
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal class ProxyRouteHandler(
    config: JsonObjectWrapper,
    baseUrl: String,
): ProxyViewModel(
    config = config,
    baseUrl = baseUrl,
) {
    override suspend fun handle(call: ApplicationCall) {
        val rangeHeader = call.request.headers[HttpHeaders.Range]
        // Takes the number between "bytes=" and the dash, so "bytes=500-999" gives 500. A missing
        // header or one without "bytes=" gives 0, and a suffix range such as "bytes=-500" leaves
        // an empty string, which also becomes 0.
        val offset = rangeHeader?.substringAfter("bytes=", "0")?.substringBefore('-')?.toLongOrNull() ?: 0L
        Logger.b(">>>> position = $offset", null, "@cronet")
        val cronetEngine = CronetSourceFactory.create()
        try {
            val requestParam = JsonObjectWrapper()
            val experimentalOptions = config.get("param").asObject(JsonObjectWrapper())
            requestParam.put("url" , "$baseUrl${call.request.uri}")
            // Config headers are serialized as a string map and parsed back into an object; a
            // missing or unconvertible entry is skipped silently.
            try{ requestParam.put("headers" , JsonObjectWrapper( Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), config.get("headers").asMap<String, String>()) )) } catch (e : Exception){ /* headers are optional */ }
            requestParam.put("experimentalOptions" , experimentalOptions.toJsonString())
            try{ requestParam.put("quicHint" , config.get("quicHint").asObject()) } catch (e : Exception){ /* quicHint is optional */ }

            val request = requestParam.toJsonString()
            Logger.b("open($request)", null, "@proxy")
            // The parsed offset is passed alongside the JSON request rather than inside it.
            cronetEngine.open(request , offset)


            val response = cronetEngine.getResponse()
            Logger.b("getResponse() = $response", null, "@proxy")

            val responseObj = JsonObjectWrapper(response)
            // The status comes from the httpStatusCode field of the JSON the source returns;
            // fromValue also accepts codes it does not know.
            call.response.status(
                HttpStatusCode.fromValue(responseObj.get("httpStatusCode").asInt()))


            /**map headers to response */

            responseObj.get("headers").asObject(JsonObjectWrapper()).forEach { key, value ->
                appendHeader(call, key, value)
            }


            // Important: allow ranges
            call.response.headers.append(HttpHeaders.AcceptRanges, "bytes")

            val responseContent = ProxyBodyContent(responseObj , cronetEngine)
            call.respond(
                responseContent,
                    TypeInfo(ProxyBodyContent::class, typeOf<ProxyBodyContent>())
            )


        } catch (e: Throwable) {
            Logger.c("Proxy error", e, "@cronet")
            call.respondText("Proxy error: ${e.message}", status = HttpStatusCode.BadGateway)
        }finally {
            cronetEngine.close()
        }
    }

    /**
     * Names are lowercased before the check, so "Content-Length" is dropped just like
     * "content-length"; every other value is appended as a string.
     */
    private fun appendHeader(call: ApplicationCall, key: String, value: SboxValue) {
        if (isBodyHeader(key)) return
        call.response.headers.append(
            key,
            value.asString("")
        )
    }
}
