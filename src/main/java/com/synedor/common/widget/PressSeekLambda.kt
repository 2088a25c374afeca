/*
 * Maps a press's horizontal position linearly onto min..max.
 */
package com.synedor.common.widget

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * TapHandler's onPress: reports the value under the pressed offset.
 */
internal class PressSeekLambda(
    private val onGesture: (Long) -> Unit,
    private val scope: PointerInputScope,
    private val max: Long,
    private val min: Long,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(pressScope: PressGestureScope, offset: Offset) {
        // Width fraction times the span, truncated: 200 px wide, min 0, max 1000, a press at x=50
        // reports 250.
        onGesture(min + (offset.x / scope.size.width * (max - min)).toLong())
    }
}
