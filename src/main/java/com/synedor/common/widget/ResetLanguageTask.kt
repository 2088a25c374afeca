package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.buildEnterModeKeyResource
import com.synedor.common.theme.ThemeColors
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString

internal class ResetLanguageTask(
    private val settings: SettingsStore,
) {

    suspend fun runSuspend() {
        if (settings.busy) {
            settings.stage = "old"
        } else {
            settings.stage = ""
            settings.title = runBlocking { getString(buildEnterModeKeyResource(StringAccessor)) }
            settings.color = ThemeColors.getOverlayMedium()
        }
    }
}
