/*
 * Turns horizontal drags into signed whole-number steps, scaled to the span between minValue and
 * maxValue, and reports them through onDrag. The transition state is true while a drag is running.
 * Ending or cancelling a drag sets it false, clears the buffer and calls onDragEnd.
 */
package com.synedor.common.widget

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HorizontalDragHandler(
    private val maxValue: Long,
    private val minValue: Long,
    private val transitionState: MutableTransitionState<Boolean>,
    private val onDragEnd: () -> Unit,
    private val onDrag: (Long) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With a non-positive maxValue or an inverted range, no drag detection is installed at
        // all.
        if (maxValue <= 0 || maxValue < minValue) return

        // Carries fractional movement between events and is reset on end and cancel, so leftovers
        // never reach the next drag.
        var dragBufferMs = 0f

        detectHorizontalDragGestures(
            onDragStart = { offset ->
                transitionState.targetState = true
            },
            onDragEnd = {
                transitionState.targetState = false
                dragBufferMs = 0f
                onDragEnd()
            },
            onDragCancel = {
                transitionState.targetState = false
                dragBufferMs = 0f
                onDragEnd()
            },
            onHorizontalDrag = { change, dragAmount ->
                val deltaMs = try {
                    (dragAmount / size.width * (maxValue - minValue))
                } catch (e: Exception) {
                    0f
                }
                // Accumulate fractional movement and emit only whole units
                dragBufferMs += deltaMs
                if (dragBufferMs < -1f || dragBufferMs > 1f) {
                    // Example: with a span of 10000 over a 1000 px width, a 0.25 px move adds 2.5,
                    // so 2 is emitted. A total of exactly 1 is held back, because both bounds are
                    // strict.
                    onDrag(dragBufferMs.toLong())
                    // Removing the truncated part keeps the sign of the remainder, e.g. -2.5 emits
                    // -2 and keeps -0.5.
                    dragBufferMs -= dragBufferMs.toLong()
                }
            }
        )
    }
}
