package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.buildEnterModeKeyResource
import org.jetbrains.compose.resources.getString

internal object PinTitleLoader {
    suspend fun runSuspend(): String {
        return getString(buildEnterModeKeyResource(StringAccessor))
    }
}
