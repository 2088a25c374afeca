/*
 * Declares suspending operations that supply initial Ktor bearer tokens and renew previously
 * issued ones.
 */
package com.synedor.common.auth

import io.ktor.client.plugins.auth.providers.BearerTokens

interface BearerTokenProvider {
    suspend fun loadTokens(): BearerTokens?
    suspend fun refreshTokens(oldTokens: BearerTokens): BearerTokens?
}
