/*
 * Supplies Ktor bearer auth with the tokens ConfigStore currently holds, without refreshing.
 */
package com.synedor.common.utils

import com.synedor.common.alarm.ConfigStore
import io.ktor.client.plugins.auth.providers.BearerTokens

class ResultSuspendLambda {
    suspend fun loadTokens(): BearerTokens? {
        return ConfigStore.getBearerTokens()
    }
}
