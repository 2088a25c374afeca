/*
 * Resets the entry's stage: while busy it moves to "old", which ApplyModeAction maps to the
 * old-PIN prompt; when idle it clears the stage and shows the mode-key prompt instead.
 */
package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.enter_mode_key
import com.synedor.common.theme.ThemeColors
import org.jetbrains.compose.resources.getString

internal class ResetLanguageTask(
    private val entry: PinEntry,
) {

    suspend fun run() {
        if (entry.busy) {
            entry.stage = "old"
        } else {
            entry.stage = ""
            entry.title = getString(StringAccessor.enter_mode_key)
            entry.color = ThemeColors.overlayMedium
        }
    }
}
