/*
 * Map entry whose value is wrapped in SboxValue once, at construction.
 */
package com.synedor.common.cache

class JsonEntry(
    override val key: String,
    value: Any?
) : Map.Entry<String, SboxValue> {
    override val value: SboxValue = SboxValue(value)
}
