package com.synedor.common.widget

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapHandler(
    private val holdDuration: Long,
    private val minHoldDuration: Long,
    private val onGesture: (Long) -> Unit,
    private val onTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (holdDuration <= 0 || holdDuration < minHoldDuration) return

        detectTapGestures(
            onPress = PressSeekLambda(onGesture, this, holdDuration, minHoldDuration),
            onTap = { onTap() }
        )
    }
}
