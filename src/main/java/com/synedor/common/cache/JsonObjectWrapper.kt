/*
 * Holds a mutable string-keyed map of plain values parsed from a JSON object string or a
 * JsonObject, and converts it back to JSON. Values are unwrapped as in JsonArrayWrapper. A key
 * whose value is JSON null or fails to unwrap is left out, so hasKey reports it absent. Typed
 * getters return the stored value if its type matches, else the default, else throw.
 */
package com.synedor.common.cache

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

class JsonObjectWrapper(json: String? = null) : Iterable<JsonEntry> {
    /**
     * mutableMapOf keeps insertion order, so iteration and toJsonString follow first-insertion
     * order. Overwriting a key keeps its place.
     */
    private val map: MutableMap<String, Any> = mutableMapOf()

    init {
        if (json != null) {
            try {
                val element = Json.parseToJsonElement(json)
                // A top-level value that is not an object, such as an array, leaves the map empty
                // without an error.
                if (element is JsonObject) {
                    element.forEach { (key, element) ->
                        try {
                            map[key] = unwrapElement(element)
                        } catch (e: Exception) {
                            // 忽略无法解析的值
                        }
                    }
                }
            } catch (e: Exception) {
                // 忽略 JSON 解析错误
            }
        }
    }

    /**
     * The primary constructor runs first with null, so only these entries are loaded.
     */
    constructor(jsonObject: JsonObject) : this() {
        jsonObject.forEach { (key, element) ->
            try {
                map[key] = unwrapElement(element)
            } catch (e: Exception) {
                // 忽略无法解析的值
            }
        }
    }

    fun put(key: String, value: Any) {
        map[key] = value
    }

    operator fun set(key: String, value: Any) {
        map[key] = value
    }

    /**
     * Stored values are never null, so a null from remove means the key was absent.
     */
    fun remove(key: String): Boolean = map.remove(key) != null
    fun clear() = map.clear()
    fun containsKey(key: String): Boolean = map.containsKey(key)
    fun hasKey(key: String): Boolean = map.containsKey(key)

    override fun iterator(): Iterator<JsonEntry> {
        // Copies the entries into a list first, so the map can change during the loop without
        // affecting it.
        return map.map { JsonEntry(it.key, it.value) }.iterator()
    }

    fun size(): Int = map.size
    fun isEmpty(): Boolean = map.isEmpty()
    fun isNotEmpty(): Boolean = map.isNotEmpty()

    /**
     * Returns the map's own key set, so later puts and removes show up in it.
     */
    fun keys(): Set<String> = map.keys

    fun forEach(action: (String, SboxValue) -> Unit) {
        map.forEach { (k, v) -> action(k, SboxValue(v)) }
    }

    fun toJsonObject(): JsonObject {
        // A value that converts to null is dropped along with its key.
        return JsonObject(map.mapNotNull { (key, value) -> toJsonElement(value)?.let { key to it } }.toMap())
    }

    fun toJsonString(): String = toJsonObject().toString()

    fun getString(key: String, default: String? = null): String {
        // A missing key and a value of another type are treated alike. Example: with a stored 5L,
        // getString(key) throws and getString(key, "x") returns "x".
        return map[key] as? String ?: default ?: throw IllegalArgumentException("Key '$key' is not a String")
    }

    fun getBoolean(key: String, default: Boolean? = null): Boolean {
        return map[key] as? Boolean ?: default ?: throw IllegalArgumentException("Key '$key' is not a Boolean")
    }

    fun getLong(key: String, default: Long? = null): Long {
        // Accepts any Number and converts it with toLong, so a stored Double 3.9 returns 3.
        return (map[key] as? Number)?.toLong() ?: default ?: throw IllegalArgumentException("Key '$key' is not a Long")
    }

    fun getArray(key: String, default: JsonArrayWrapper? = null): JsonArrayWrapper {
        // Only a JsonArrayWrapper matches; a plain List stored with put falls through to the
        // default.
        return map[key] as? JsonArrayWrapper ?: default ?: throw IllegalArgumentException("Key '$key' is not a SboxArray")
    }

    operator fun get(key: String): SboxValue {
        // A missing key gives SboxValue(null) instead of throwing.
        return SboxValue(map[key])
    }

    private fun unwrapElement(element: JsonElement): Any {
        return when (element) {
            is JsonPrimitive -> when {
                // JsonNull is a JsonPrimitive, so it is tested first. The throw makes both
                // constructors skip that key.
                JsonNull == element -> throw IllegalArgumentException("Json contains null value")
                element.isString -> element.content
                // The order Boolean, Long, Double makes 10 a Long and 10.0 a Double.
                element.booleanOrNull != null -> element.boolean
                element.longOrNull != null -> element.long
                element.doubleOrNull != null -> element.double
                else -> element.content
            }
            is JsonObject -> JsonObjectWrapper(element)
            is JsonArray -> JsonArrayWrapper(element)
            else -> element
        }
    }

    private fun toJsonElement(value: Any?): JsonElement? {
        return when (value) {
            null -> null
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is JsonElement -> value
            is JsonObjectWrapper -> value.toJsonObject()
            is JsonArrayWrapper -> value.toJsonArray()
            is List<*> -> JsonArray(value.mapNotNull { toJsonElement(it) })
            is Map<*, *> -> JsonObject(value.entries.mapNotNull { (k, v) ->
                if (k is String && v != null) {
                    val elem = toJsonElement(v)
                    if (elem != null) k to elem else null
                } else null
            }.toMap())
            else -> try {
                // If encoding throws, the key is dropped from toJsonObject instead of failing the
                // whole conversion.
                Json.encodeToJsonElement(value)
            } catch (e: Exception) {
                null
            }
        }
    }
}
