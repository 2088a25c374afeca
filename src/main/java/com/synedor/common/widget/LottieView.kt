/*
 * Draws a Lottie composition as an Image: the AnimationMode picks which animation-state call is
 * made, and the painter reads that state's progress to draw each frame.
 */
package com.synedor.common.widget

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottiePainter

@Composable
fun LottieView(
    modifier: Modifier = Modifier,
    composition: LottieComposition,
    mode: AnimationMode = AnimationMode.Normal,
    scale: ContentScale = ContentScale.Fit
)
{
    // All three branches call the same function, so the painter below works the same whatever the
    // mode.
    val state = when (mode)
    {
        AnimationMode.Normal ->
        {
            // Uses the library's default iteration count.
            animateLottieCompositionAsState(composition)
        }
        AnimationMode.Loop ->
        {
            animateLottieCompositionAsState(
                composition,
                iterations = Int.MAX_VALUE
            )
        }
        AnimationMode.LoopReverse ->
        {
            // Repeats as many times as Loop does, but reverseOnRepeat makes each repeat play in
            // the opposite direction to the one before.
            animateLottieCompositionAsState(
                composition,
                reverseOnRepeat = true,
                iterations = Int.MAX_VALUE
            )
        }
    }

    Image(
        painter = rememberLottiePainter(
            composition,
            progress = { state.value }
        ),
        contentDescription = "Lottie animation",
        modifier = modifier,
        contentScale = scale
    )
}
