/*
 * Provides an sp size that ignores the user's font scale setting.
 */
package com.synedor.common.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

val Int.nonScaledSp: TextUnit
    @Composable // 使用了 LocalDensity.current
    get() {
        val density = LocalDensity.current

        // Compose multiplies sp by fontScale, so dividing first cancels it: 16 at fontScale 1.25
        // gives 12.8.sp, which is drawn like an unscaled 16.sp.
        return (this / density.fontScale).sp
    }

private val scrollConnection: NestedScrollConnection = NoOpNestedScrollConnection
