/*
 * Serializes map access through one coroutine Mutex; keys and values may be null.
 */
package com.synedor.common.cache

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncMap() {
    private val entries = mutableMapOf<Any?, Any?>()
    private val mutex = Mutex()

    suspend fun put(key: Any?, value: Any?) = mutex.withLock { entries[key] = value }
    /**
     * Yields null for a missing key or a stored null; containsKey distinguishes them.
     */
    suspend fun get(key: Any?) = mutex.withLock { entries[key] }
    suspend fun clear() = mutex.withLock { entries.clear() }
    suspend fun containsKey(key: Any?) = mutex.withLock { entries.containsKey(key) }
}
