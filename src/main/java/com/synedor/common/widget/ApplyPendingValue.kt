package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.auto
import com.synedor.common.theme.ThemeColors
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString

internal class ApplyPendingValue(
    private val settings: PinEntry,
) {

    suspend fun runSuspend() {
        if (settings.pinVisible) {
            settings.title = runBlocking {
                getString(StringAccessor.auto)
            }
            settings.color = ThemeColors.overlayMedium
        }
    }
}
