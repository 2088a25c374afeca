package com.synedor.common.cache

public typealias SboxObject = JsonObjectWrapper
public typealias SboxArray = JsonArrayWrapper

/**
 * Returns this value as a SboxObject, or the fallback if it is not one.
 */
public fun Any?.coerceObject(fallback: SboxObject? = null): SboxObject {
    return (this as? SboxObject) 
        ?: fallback 
        ?: throw IllegalArgumentException("Value is not a SboxObject: $this")
}

/**
 * Helper to convert a collection of SboxObjects to a JSON string.
 */
public fun List<SboxObject>.toJsonArray(): String {
    return SboxArray().apply {
        this@toJsonArray.forEach { add(it) }
    }.toJsonString()
}
