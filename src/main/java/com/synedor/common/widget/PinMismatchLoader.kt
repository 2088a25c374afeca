package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.buildEnterPinResource
import org.jetbrains.compose.resources.getString

internal object PinMismatchLoader {
    suspend fun runSuspend(): String {
        return getString(buildEnterPinResource(StringAccessor))
    }
}
