// Stand-in for the maker's Windows-only sboxNative.dll: stubs/native/sboxstub.c forwards
// NativeUtils.nativeCall here. It answers {"api":"sys","func":"cInfo"} with the config file's key and IV,
// read from the environment (SBOX_IKEY, SBOX_IIV).
package nativestub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SboxNative {
    @JvmStatic
    fun nativeCall(input: String): String {
        val request = Json.parseToJsonElement(input).jsonObject
        val call = "${request["api"]?.jsonPrimitive?.content}.${request["func"]?.jsonPrimitive?.content}"
        if (call != "sys.cInfo") return "{}"
        return buildJsonObject {
            put("iKey", JsonPrimitive(System.getenv("SBOX_IKEY") ?: ""))
            put("iIv", JsonPrimitive(System.getenv("SBOX_IIV") ?: ""))
        }.toString()
    }
}
