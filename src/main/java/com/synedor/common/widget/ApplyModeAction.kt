package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.buildErrMagPinResource
import com.synedor.common.resources.buildNewPinResource
import com.synedor.common.resources.buildNoneResource
import com.synedor.common.theme.ThemeColors
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString

internal class ApplyModeAction(
    private val settings: SettingsStore,
) {

    suspend fun runSuspend() {
        when (settings.stage) {
            "reenter" -> {
                settings.title = runBlocking {
                    getString(buildNoneResource(StringAccessor))
                }
                settings.color = ThemeColors.getOverlayMedium()
            }

            "old" -> {
                settings.title = runBlocking {
                    getString(buildNewPinResource(StringAccessor))
                }
                settings.color = ThemeColors.getOverlayMedium()
            }

            "new" -> {
                settings.title = runBlocking {
                    getString(buildErrMagPinResource(StringAccessor))
                }
                settings.color = ThemeColors.getOverlayMedium()
            }
        }
    }
}
