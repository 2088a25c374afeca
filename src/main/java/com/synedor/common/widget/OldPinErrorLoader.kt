/*
 * Suspends to fetch the enter_pin string from the Compose resources and returns it as the old-PIN
 * error title.
 */
package com.synedor.common.widget

import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.enter_pin
import org.jetbrains.compose.resources.getString

internal object OldPinErrorLoader {
    suspend fun load(): String {
        return getString(StringAccessor.enter_pin)
    }
}
