package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.enter_mode_key
import com.synedor.common.theme.ThemeColors
import org.jetbrains.compose.resources.getString

internal class ResetLanguageTask(
    private val settings: PinEntry,
) {

    suspend fun runSuspend() {
        if (settings.busy) {
            settings.stage = "old"
        } else {
            settings.stage = ""
            settings.title = getString(StringAccessor.enter_mode_key)
            settings.color = ThemeColors.overlayMedium
        }
    }
}
