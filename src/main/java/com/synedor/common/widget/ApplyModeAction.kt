/*
 * Sets the PIN entry's title and color from its current stage. Each of the three recognized stage
 * strings picks its own localized prompt, always paired with the medium overlay color; getString
 * suspends, so run must be called from a coroutine.
 */
package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.new_pin
import com.synedor.common.resources.old_pin
import com.synedor.common.resources.reenter_pin
import com.synedor.common.theme.ThemeColors
import org.jetbrains.compose.resources.getString

internal class ApplyModeAction(
    private val entry: PinEntry,
) {

    suspend fun run() {
        // Any other stage value matches no branch, so title and color keep whatever they held
        // before.
        when (entry.stage) {
            "reenter" -> {
                entry.title = getString(StringAccessor.reenter_pin)
                entry.color = ThemeColors.overlayMedium
            }

            "old" -> {
                entry.title = getString(StringAccessor.old_pin)
                entry.color = ThemeColors.overlayMedium
            }

            "new" -> {
                entry.title = getString(StringAccessor.new_pin)
                entry.color = ThemeColors.overlayMedium
            }
        }
    }
}
