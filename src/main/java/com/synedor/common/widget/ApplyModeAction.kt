package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.new_pin
import com.synedor.common.resources.old_pin
import com.synedor.common.resources.reenter_pin
import com.synedor.common.theme.ThemeColors
import org.jetbrains.compose.resources.getString

internal class ApplyModeAction(
    private val settings: PinEntry,
) {

    suspend fun runSuspend() {
        when (settings.stage) {
            "reenter" -> {
                settings.title = getString(StringAccessor.reenter_pin)
                settings.color = ThemeColors.overlayMedium
            }

            "old" -> {
                settings.title = getString(StringAccessor.old_pin)
                settings.color = ThemeColors.overlayMedium
            }

            "new" -> {
                settings.title = getString(StringAccessor.new_pin)
                settings.color = ThemeColors.overlayMedium
            }
        }
    }
}
