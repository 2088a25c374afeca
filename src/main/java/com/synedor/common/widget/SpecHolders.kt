package com.synedor.common.widget

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** Transition spec of SeekBar's thumb growing while dragged. */
object SpecHolderStart {
    val spec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Dp> = { tween(150) }
}

/** Transition spec of SeekBar's end thumb hiding while dragged. */
object SpecHolderEnd {
    val spec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Dp> = { tween(150) }
}
