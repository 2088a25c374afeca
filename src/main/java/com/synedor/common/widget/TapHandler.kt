/*
 * Installs tap detection only when maxValue is positive and not below minValue. Presses go to
 * PressSeekLambda with the range and onGesture, and completed taps call onTap.
 */
package com.synedor.common.widget

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapHandler(
    private val maxValue: Long,
    private val minValue: Long,
    private val onGesture: (Long) -> Unit,
    private val onTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (maxValue <= 0 || maxValue < minValue) return

        detectTapGestures(
            onPress = PressSeekLambda(onGesture, this, maxValue, minValue),
            onTap = { onTap() }
        )
    }
}
