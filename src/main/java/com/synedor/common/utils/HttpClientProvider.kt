/*
 * Declares how callers obtain configured Ktor HTTP clients, free ports and host address
 * resolution.
 */
package com.synedor.common.utils

import com.synedor.common.cache.JsonObjectWrapper
import io.ktor.client.HttpClient

interface HttpClientProvider {
    fun getFreePort(): Int
    fun reset()
    fun createClient(options: JsonObjectWrapper): HttpClient
    suspend fun resolveIp(host: String): Any
}
