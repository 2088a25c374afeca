package com.synedor.common.cache

/**
 * A wrapper for navigating JSON data (SboxObject/SboxArray).
 */
public class SboxValue(public val value: Any?) {

    /**
     * Retrieves a field from a SboxObject.
     */
    public fun getField(field: String): SboxValue {
        return if (value is SboxObject) {
            value.get(field)
        } else {
            throw IllegalArgumentException("Cannot access key '$field': value is not a SboxObject (actual type: ${value?.let { it::class.simpleName } ?: "null"})")
        }
    }

    /**
     * Retrieves an item from a SboxArray by index.
     */
    public fun getItem(index: Int): SboxValue {
        return if (value is SboxArray) {
            value.get(index)
        } else {
            throw IllegalArgumentException("Cannot access index $index: value is not a SboxArray (actual type: ${value?.let { it::class.simpleName } ?: "null"})")
        }
    }

    /**
     * Returns the value as a String.
     */
    public fun asString(fallback: String? = null): String {
        return when (value) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> fallback ?: throw IllegalArgumentException("Value cannot be converted to String: $value")
        }
    }

    /**
     * Returns the value as an Int.
     */
    public fun asInt(fallback: Int? = null): Int {
        return (value as? Number)?.toInt() 
            ?: fallback 
            ?: throw IllegalArgumentException("Value is not an Int: $value")
    }

    /**
     * Returns the value as a Long.
     */
    public fun asLong(fallback: Long? = null): Long {
        return (value as? Number)?.toLong() 
            ?: fallback 
            ?: throw IllegalArgumentException("Value is not a Long: $value")
    }

    /**
     * Returns the value as a Boolean.
     */
    public fun asBoolean(fallback: Boolean? = null): Boolean {
        return (value as? Boolean) 
            ?: fallback 
            ?: throw IllegalArgumentException("Value is not a Boolean: $value")
    }

    /**
     * Returns the value as a SboxObject.
     */
    public fun asObject(fallback: SboxObject? = null): SboxObject {
        return (value as? SboxObject) 
            ?: fallback 
            ?: throw IllegalArgumentException("Value is not a SboxObject: $value")
    }

    /**
     * Returns the value as a SboxArray.
     */
    public fun asArray(fallback: SboxArray? = null): SboxArray {
        return (value as? SboxArray) 
            ?: fallback 
            ?: throw IllegalArgumentException("Value is not a SboxArray: $value")
    }

    /**
     * Returns the value (a Map or a SboxObject) as a Map.
     */
    @Suppress("UNCHECKED_CAST")
    public fun <K, V> asMap(): Map<K, V> {
        return when (value) {
            is Map<*, *> -> value as Map<K, V>
            is SboxObject -> value.keys().associateWith { value[it].value } as Map<K, V>
            else -> throw IllegalArgumentException("Value is not a Map: $value")
        }
    }
}
