/*
 * Sends GET and POST requests described by a JsonObjectWrapper and returns the response as a
 * string. Each call builds a client from the same request object and reads its "url" and optional
 * "headers" entries into a Ktor HttpRequestBuilder. It then runs the request through an
 * HttpStatement and closes the client in finally. A successful status yields the body decoded by
 * ByteCodecProvider, or as UTF-8 if that throws; any other status yields a JSON string with
 * errCode and errMsg, and any exception yields an empty string. POST also attaches either a "body"
 * string or "formData" parts.
 */
package com.synedor.common.http

import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.cache.SboxValue
import com.synedor.common.utils.ByteCodecProvider
import com.synedor.common.utils.HttpClientProviderFactory
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.PartData
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

object HttpFetcher {

    suspend fun requestGet(httpReq: JsonObjectWrapper): String {

        val ktorClient = HttpClientProviderFactory.create().createClient(httpReq)

        try {
            val httpUrl = httpReq.get("url").asString()

            // Headers fall back to an empty map when reading the entry throws or its value is not
            // a HashMap; the explicit throw routes the wrong-type case into that same fallback.
            val httpHeaders = try {
                val headersValue = httpReq.get("headers").value
                if (headersValue !is HashMap<*, *>) {
                    throw IllegalArgumentException("Value is not of type ${HashMap::class.simpleName}: $headersValue")
                }
                @Suppress("UNCHECKED_CAST")
                headersValue as Map<String, Any?>
            } catch (e: Exception) {
                mapOf<String, Any?>()
            }

            val httpRequestBuilder = HttpRequestBuilder().apply {
                url(httpUrl)
                // Each header value is cast to String; an entry whose value is a number or null
                // fails the cast and is skipped, so the request still goes out with the remaining
                // headers.
                httpHeaders.keys.forEach { headerKey ->
                    try {
                        headers.append(headerKey, httpHeaders[headerKey] as String)
                    } catch (_: Exception) {

                    }
                }
                method = HttpMethod.Get
            }

            val httpResponse = HttpStatement(httpRequestBuilder, ktorClient).execute()

            // Only 2xx statuses count as success; a 404, for example, returns a JSON string
            // carrying errCode 404 and errMsg "Not Found" instead of the body.
            return if (httpResponse.status.isSuccess()) {
                val responseBytes = httpResponse.bodyAsBytes()
                val decoder = ByteCodecProvider.create()
                // Fall back to plain UTF-8 when the codec cannot decode the body
                try {
                    decoder.decode(responseBytes)
                } catch (e: Exception) {
                    responseBytes.decodeToString()
                }
            } else {
                ktorClient.close()
                val errorObj = JsonObjectWrapper()
                errorObj.set("errCode", httpResponse.status.value)
                errorObj.set("errMsg", httpResponse.status.description)
                errorObj.toJsonString()
            }
        } catch (e: Exception) {
            // Callers cannot tell a failed request from a successful empty body, since both come
            // back as an empty string.
            return ""
        } finally {
            ktorClient.close()
        }
    }

    suspend fun requestPost(httpReq: JsonObjectWrapper): String {

        val ktorClient = HttpClientProviderFactory.create().createClient(httpReq)

        try {
            val httpUrl = httpReq.get("url").asString()

            // Only a missing or non-HashMap value falls back to an empty map here; if reading the
            // entry throws, the outer catch makes the whole call return an empty string.
            val httpHeaders = httpReq.get("headers").value as? HashMap<String, Any?> ?: HashMap()

            val httpRequestBuilder = HttpRequestBuilder().apply {
                method = HttpMethod.Post

                url(httpUrl)

                httpHeaders.keys.forEach { headerKey ->
                    try {
                        headers.append(headerKey, httpHeaders.get(headerKey) as String)
                    } catch (_: Exception) {

                    }
                }

                // A "body" entry takes precedence over "formData"; when neither is present the
                // POST is sent with no body set.
                if (httpReq.containsKey("body")) {

                    val body = httpReq.get("body").asString()

                    // A null string from asString sends NullBody, so no content is attached, while
                    // a non-null string is sent with String type info.
                    body?.also {
                        if ((it as Any) is OutgoingContent){
                            setBody(it)
                        } else {
                            setBody(it)
                            bodyType = TypeInfo(String::class, typeOf<String>())
                        }
                    } ?: run {
                        setBody(NullBody)
                        bodyType = TypeInfo(String::class, typeOf<String>())
                    }

                } else if (httpReq.containsKey("formData")) {

                    // The "formData" value is expected to be a list of PartData, which is wrapped
                    // into a single multipart body; a value of another type makes the call return
                    // an empty string through the outer catch.
                    val formData = httpReq.get("formData").value as List<PartData>

                    formData.also {
                        val formDataContent = MultiPartFormDataContent(it)
                        if (formDataContent is OutgoingContent){
                            setBody(formDataContent)
                        } else {
                            setBody(formDataContent)
                            bodyType = TypeInfo(MultiPartFormDataContent::class, typeOf<MultiPartFormDataContent>())
                        }
                    }
                }

                method = HttpMethod.Post
            }

            val httpResponse = HttpStatement(httpRequestBuilder, ktorClient).execute()

            return if (httpResponse.status.isSuccess()) {

                val responseBytes = httpResponse.bodyAsBytes()
                val decoder = ByteCodecProvider.create()
                // Fall back to plain UTF-8 when the codec cannot decode the body
                try {
                    decoder.decode(responseBytes)
                } catch (e: Exception) {
                    responseBytes.decodeToString()
                }
            } else {
                ktorClient.close()
                val errorObj = JsonObjectWrapper()
                errorObj.set("errCode", httpResponse.status.value)
                errorObj.set("errMsg", httpResponse.status.description)
                errorObj.toJsonString()
            }
        } catch (e: Exception) {
            return ""
        } finally {
            ktorClient.close()
        }
    }
}
