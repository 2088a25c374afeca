/*
 * Turns touch drags on a lazy list into direct scrolling and, on release, into a slowing fling. A
 * press watcher stops any running fling as soon as a finger lands. A drag detector scrolls by each
 * drag delta and adds the deltas up. When the drag ends, that total and the drag's duration give a
 * starting speed, and a coroutine in the given scope steps the list frame by frame, shrinking the
 * speed by friction each frame.
 */
package com.synedor.common.widget

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Lazy list의 flingGesture를 구현하는 핸들러.
 * 터치 드래그로 스크롤하고, 손을 떼면 속도를 유지하며 감속하는 fling를 적용합니다.
 *
 * @param listState LazyColumn / LazyRow의 상태 (스크롤 위치 구독·제어용)
 * @param scope fling 애니메이션을 실행할 코루틴 스코프
 * @param orientation 스크롤 방향
 * @param friction 감속 계수 (0~1, 0.95 = 서서히 감속)
 * @param frameDelayMillis fling 프레임 간격 (ms)
 */
class ListFlingHandler(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val orientation: Orientation,
    private val friction: Float = 0.95f,
    private val frameDelayMillis: Long = 15,
) : Marker {

    private var flingJob: Job? = null
    /**
     * Sum of the drag deltas in pixels since the drag started, not a rate; it becomes a speed only
     * in onDragEnd.
     */
    private var velocity: Float = 0f
    /**
     * Set only at drag start, so the speed is averaged over the whole drag.
     */
    private var lastDragTime: Instant? = null
    /**
     * Compose state, so anything reading isFlinging recomposes when a fling starts or stops.
     */
    private val flinging = mutableStateOf(false)

    val isFlinging: Boolean get() = flinging.value
    fun setFlinging(value: Boolean) {
        flinging.value = value
    }

    override fun applyFlingGesture(
        modifier: Modifier,
    ): Modifier = modifier.composed {
        then(
            Modifier.pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press) {
                            // A cancelled job skips the line after runFling, so clearing the flag
                            // here keeps isFlinging from staying true.
                            flingJob?.cancel()
                            setFlinging(false)
                        }
                    }
                }
            }
        ).pointerInput(Unit) {
            detectDragGestures(
                onDragStart = { _ ->
                    flingJob?.cancel()
                    velocity = 0f
                    lastDragTime = Clock.System.now()
                },
                onDragEnd = {
                    if (abs(velocity) >= 1f) {
                        val durationMillis = lastDragTime?.let { Clock.System.now() - it }
                            ?: 1.toDuration(DurationUnit.MILLISECONDS)
                        val durationMs = durationMillis.inWholeMilliseconds.coerceAtLeast(1)
                        // Pixels per millisecond times 1000 gives pixels per second, doubled and
                        // negated to match the scroll sign; e.g. a 300 px drag over 150 ms gives
                        // -(300/150)*1000*2 = -4000.
                        val velocityPxPerSec = -(velocity / durationMs) * 1000f * 2f
                        flingJob = scope.launch {
                            setFlinging(true)
                            runFling(velocityPxPerSec)
                            setFlinging(false)
                        }
                    }
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    val delta = when (orientation) {
                        Orientation.Horizontal -> dragAmount.x
                        Orientation.Vertical -> dragAmount.y
                    }
                    velocity += delta
                    scope.launch {
                        // Each delta scrolls in its own coroutine, opposite to the finger's
                        // motion.
                        listState.scrollBy(-delta)
                    }
                },
            )
        }
    }

    private suspend fun runFling(initialVelocity: Float) {
        var currentVelocity = initialVelocity
        while (abs(currentVelocity) > 1f) {
            currentCoroutineContext().ensureActive()
            // At 4000 px/s and 15 ms frames the first step is 60 px, then friction cuts the speed
            // to 3800; the loop ends once the speed is at most 1 px/s.
            val scrollPx = currentVelocity * (frameDelayMillis / 1000f)
            listState.scrollBy(scrollPx)
            currentVelocity *= friction
            delay(frameDelayMillis)
        }
    }
}
