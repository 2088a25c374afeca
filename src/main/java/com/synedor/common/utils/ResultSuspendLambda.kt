package com.synedor.common.utils

import com.synedor.common.alarm.ConfigStore

class ResultSuspendLambda {
    suspend fun runSuspend(): Any? {
        return ConfigStore.getBearerTokens()
    }
}
