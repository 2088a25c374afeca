package com.synedor.common.utils

import com.synedor.common.cache.JsonObjectWrapper
import io.ktor.client.HttpClient

interface HttpClientProvider {
    fun getPriority(): Int
    fun reset()
    fun createClient(json: JsonObjectWrapper): HttpClient
    suspend fun fetch(url: String): Any
}
