/*
 * Serializes list access through one coroutine Mutex; callers suspend rather than block.
 */
package com.synedor.common.cache

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncList() {
    private val items = mutableListOf<Any?>()
    private val mutex = Mutex()

    suspend fun add(item: Any?) {
        mutex.withLock { items.add(item) }
    }
    suspend fun clear() = mutex.withLock { items.clear() }
    suspend fun isEmpty() = mutex.withLock { items.isEmpty() }
    /**
     * Copies under the lock, so later changes don't affect the result.
     */
    suspend fun toList(): List<Any?> = mutex.withLock { items.toList() }
}
