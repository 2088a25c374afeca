package com.synedor.common.utils

fun createHttpClientProvider(): HttpClientProvider {
    return JvmHttpClientProvider()
}
