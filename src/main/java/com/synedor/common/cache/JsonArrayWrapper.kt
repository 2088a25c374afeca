/*
 * Holds a mutable list of plain values parsed from a JSON array string or a JsonArray, and
 * converts it back to JSON. unwrapElement turns primitives into String, Boolean, Long or Double
 * and nested objects and arrays into wrappers, recursively. toJsonElement walks the same shapes
 * back. Reads wrap each item in SboxValue. Elements that fail to unwrap, JSON nulls included, are
 * dropped, so later indices shift down.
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

class JsonArrayWrapper(json: String? = null) : Iterable<SboxValue> {
    /**
     * Never holds null: unwrapElement rejects JSON null and add takes non-null Any.
     */
    private val items = mutableListOf<Any>()

    init {
        if (json != null) {
            try {
                val element = Json.parseToJsonElement(json)
                // A top-level value that is not an array, such as an object, leaves the list empty
                // without an error.
                if (element is JsonArray) {
                    element.forEach { e ->
                        try {
                            // Example: "[1, null, 2.5]" yields items [1L, 2.5], because the null
                            // throws in unwrapElement and is skipped.
                            items.add(unwrapElement(e))
                        } catch (e: Exception) {
                            // 忽略无法解析的元素
                        }
                    }
                }
            } catch (e: Exception) {
                // 忽略 JSON 解析错误
            }
        }
    }

    /**
     * Delegates to the primary constructor with null, so its init block parses nothing before
     * these elements are added.
     */
    constructor(jsonArray: JsonArray) : this() {
        jsonArray.forEach { e ->
            try {
                items.add(unwrapElement(e))
            } catch (e: Exception) {
                // 忽略无法解析的元素
            }
        }
    }

    fun add(obj: Any) {
        items.add(obj)
    }

    override fun iterator(): Iterator<SboxValue> {
        // Builds a snapshot list first, so changes made to items during iteration do not show up
        // in the loop.
        return items.map { SboxValue(it) }.iterator()
    }

    fun size(): Int = items.size
    fun isEmpty(): Boolean = items.isEmpty()
    fun isNotEmpty(): Boolean = items.isNotEmpty()

    fun toJsonArray(): JsonArray {
        return JsonArray(items.mapNotNull { toJsonElement(it) })
    }

    fun toJsonString(): String = toJsonArray().toString()

    // Keeps only the object items, sorted by the comparator
    fun sortWith(comparator: (JsonObjectWrapper, JsonObjectWrapper) -> Int) {
        val sorted = items
            .filterIsInstance<JsonObjectWrapper>()
            .sortedWith { o1, o2 -> comparator(o1, o2) }
        items.clear()
        items.addAll(sorted)
    }

    fun get(index: Int): SboxValue {
        // Out-of-range indices, negatives included, give SboxValue(null) instead of throwing.
        return SboxValue(if (index >= 0 && index < items.size) items[index] else null)
    }

    private fun unwrapElement(element: JsonElement): Any {
        return when (element) {
            is JsonPrimitive -> when {
                // JsonNull is itself a JsonPrimitive, so it must be tested before the content
                // checks below.
                JsonNull == element -> throw IllegalArgumentException("Json contains null value")
                // Quoted text stays a String even if it reads "true" or "5". The order below tries
                // Boolean, then Long, then Double, so 7 becomes Long 7 and 7.5 becomes Double 7.5.
                element.isString -> element.content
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
            // A null result makes the callers' mapNotNull leave the value out of the output.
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
                // If encoding throws, the value is left out instead of failing the whole
                // conversion.
                Json.encodeToJsonElement(value)
            } catch (e: Exception) {
                null
            }
        }
    }
}
