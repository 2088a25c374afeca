/*
 * Bridges Ktor's bearer refresh hook to the host app: it asks the app to refresh, then returns the
 * tokens ConfigStore holds.
 */
package com.synedor.common.utils

import com.synedor.common.alarm.ConfigStore
import com.synedor.common.cache.CacheState
import com.synedor.common.cache.JsonObjectWrapper
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

class RefreshTokenSuspendLambda {
    suspend fun runRefreshToken(params: RefreshTokensParams): BearerTokens? {
        val result = CacheState.callApp(JsonObjectWrapper().apply {
            put("func", "refreshToken")
        })
        val resultJson = JsonObjectWrapper(result)
        // Only a result of 0 returns the stored tokens; any other value gives null, so no tokens
        // are supplied.
        return if (resultJson.get("result").asInt(-1) == 0) {
            ConfigStore.getBearerTokens()
        } else {
            null
        }
    }
}
