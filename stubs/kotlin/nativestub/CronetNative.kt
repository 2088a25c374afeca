// Stand-in for the maker's Cronet wrapper DLLs (cronet.*.dll, cronetNative.dll): stubs/native/sboxstub.c
// forwards JVMSCronetSource's native methods here. open() performs the request the JSON describes
// ("url", "headers") with OkHttp from the given offset; getResponse(), read() and close() work on its handle.
package nativestub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object CronetNative {
    private val client = OkHttpClient()
    private val nextHandle = AtomicLong(1)
    private val responses = ConcurrentHashMap<Long, Response>()

    @JvmStatic
    fun open(request: String, startOffset: Long): Long {
        val json = Json.parseToJsonElement(request).jsonObject
        val builder = Request.Builder().url(json["url"]!!.jsonPrimitive.content)
        (json["headers"] as? JsonObject)?.forEach { (name, value) -> builder.header(name, value.jsonPrimitive.content) }
        if (startOffset > 0) builder.header("Range", "bytes=$startOffset-")
        val handle = nextHandle.getAndIncrement()
        responses[handle] = client.newCall(builder.build()).execute()
        return handle
    }

    @JvmStatic
    fun getResponse(handle: Long): String {
        val response = responses.getValue(handle)
        return buildJsonObject {
            put("httpStatusCode", JsonPrimitive(response.code))
            put("headers", buildJsonObject { response.headers.forEach { (name, value) -> put(name, JsonPrimitive(value)) } })
        }.toString()
    }

    @JvmStatic
    fun read(handle: Long, buffer: ByteArray): Int =
        responses.getValue(handle).body?.byteStream()?.read(buffer) ?: -1

    @JvmStatic
    fun close(handle: Long) {
        responses.remove(handle)?.close()
    }
}
