/*
 * When the entry's PIN is visible, swaps its title for the localized auto string with the medium
 * overlay color; otherwise the entry is left untouched.
 */
package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.auto
import com.synedor.common.theme.ThemeColors
import org.jetbrains.compose.resources.getString

internal class ApplyPendingValue(
    private val entry: PinEntry,
) {

    suspend fun run() {
        if (entry.pinVisible) {
            entry.title = getString(StringAccessor.auto)
            entry.color = ThemeColors.overlayMedium
        }
    }
}
