/*
 * Suspends to fetch the enter_mode_key string from the Compose resources, used as the keypad's
 * starting title.
 */
package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.enter_mode_key
import org.jetbrains.compose.resources.getString

internal object PinTitleLoader {
    suspend fun load(): String {
        return getString(StringAccessor.enter_mode_key)
    }
}
