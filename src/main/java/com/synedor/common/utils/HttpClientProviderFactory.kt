/*
 * Each create call returns a new HttpClientFactory, typed only as HttpClientProvider.
 */
package com.synedor.common.utils

object HttpClientProviderFactory {
    fun create(): HttpClientProvider {
        return HttpClientFactory()
    }
}
