package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.buildAutoResource
import com.synedor.common.theme.ThemeColors
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString

internal class ApplyPendingValue(
    private val settings: SettingsStore,
) {

    suspend fun runSuspend() {
        if (settings.pinVisible) {
            settings.title = runBlocking {
                getString(buildAutoResource(StringAccessor))
            }
            settings.color = ThemeColors.getOverlayMedium()
        }
    }
}
