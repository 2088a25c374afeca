/*
 * Draws a horizontal seek bar from three stacked bars plus circles painted over them, and passes
 * its gestures to HorizontalDragHandler and TapHandler. Positions are fractions of the range min
 * to max. One MutableTransitionState is handed to the drag handler and drives two animated widths:
 * the bar height grows from thumbWidthIdle to thumbWidth while the marker circle at start shrinks
 * from thumbWidth to 0. Ticks are optional.
 */
package com.synedor.common.widget

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SeekBar(
    modifier: Modifier = Modifier,
    start: Long,
    value: Long = 0,
    min: Long = 0,
    max: Long,
    onValueChange: (Long) -> Unit,
    onDrag: (Long) -> Unit,
    onDragFinished: () -> Unit,
    startColor: Color = Color.White,
    valueColor: Color = Color.White.copy(alpha = .3f),
    trackColor: Color = Color.White.copy(alpha = 0.2f),
    thumbWidthIdle: Dp = 3.dp,
    thumbColor: Color = startColor,
    thumbWidth: Dp = 6.dp,
    shape: Shape = RectangleShape,
    showTicks: Boolean = false,
) {
    // Remembered so the transition keeps its target across recompositions; false is the idle
    // state.
    val state = remember {
        MutableTransitionState(false)
    }
    val transition = updateTransition(transitionState = state)
    val thumbWidthState = transition.animateDp(
        transitionSpec = SpecHolderStart.spec,
        label = ""
    ) {
        if (it) thumbWidth else thumbWidthIdle
    }

    // Runs the opposite way to thumbWidthState, so when the state is true the bars thicken as the
    // start circle disappears.
    val thumbWidthStateHidden = transition.animateDp(
        transitionSpec = SpecHolderEnd.spec,
        label = ""
    ) {
        if (it) 0.dp else thumbWidth
    }

    var drawnValue: Float = 0.0f
    try {
        // Fraction of the range used as the fill width, e.g. value 30 with min 0 and max 120 gives
        // 0.25.
        drawnValue = (value.toFloat() - min) / (max - min)
    } catch (e: Exception) {
    }
    var drawnStart: Float = 0.0f
    try {
        drawnStart = (start.toFloat() - min) / (max - min)
    } catch (e: Exception) {
    }

    // Both pointerInput blocks sit before the padding, so the touch area spans the full width
    // while the bars and circles are inset by thumbWidth on each side.
    Box(
        modifier = modifier
            .pointerInput(min, max, HorizontalDragHandler(max, min, state, onDragFinished, onDrag))
            .pointerInput(min, max, TapHandler(max, min, onValueChange, onDragFinished))
            .padding(horizontal = thumbWidth)
            .drawWithContent {
                // Content is drawn first so the circles below paint over the bars.
                drawContent()
                val endValueX = if (max < min) {
                    0f
                } else {
                    var v = 0f
                    try {
                        // Same fraction as drawnStart scaled to pixels, e.g. start 60 of 0..120 on
                        // a 400 px width gives x = 200.
                        v = (start.toFloat() - min) / (max - min) * size.width
                    } catch (e: Exception) {
                    }
                    v
                }
                drawCircle(
                    color = thumbColor,
                    radius = thumbWidthStateHidden.value.toPx(),
                    center = center.copy(
                        x = endValueX
                    )
                )
                // One dot per whole step after start up to max, each at its own fraction of the
                // width, so start 3 and max 5 draws dots for 4 and 5; nothing is drawn when start
                // is at or past max.
                if (showTicks) {
                    (start+1..max).forEach { tick ->
                        var v = 0f
                        try {
                            v = (tick.toFloat() - min) / (max - min) * size.width
                        } catch (e: Exception) {
                        }
                        drawCircle(
                            color = thumbColor,
                            radius = thumbWidth.toPx() / 2f,
                            center = center.copy(
                                x = v
                            )
                        )
                    }
                }
            }
            .height(thumbWidth),
        contentAlignment = Alignment.TopStart
    ) {
        // Later children draw on top, so the start bar covers the value bar, which covers the
        // full-width track.
        Spacer(
            modifier = Modifier
                .height(thumbWidthState.value)
                .fillMaxWidth()
                .background(trackColor, shape = shape)
                .align(Alignment.Center)
        )
        Spacer(
            modifier = Modifier
                .height(thumbWidthState.value)
                .fillMaxWidth(drawnValue)
                .background(valueColor, shape = shape)
                .align(Alignment.CenterStart)
        )
        Spacer(
            modifier = Modifier
                .height(thumbWidthState.value)
                .fillMaxWidth(drawnStart)
                .background(startColor, shape = shape)
                .align(Alignment.CenterStart)
        )
    }
}
