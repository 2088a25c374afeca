/*
 * Draws a ring-shaped progress indicator on a canvas that fills its available space: a full-circle
 * track, then an arc over it whose length is progress divided by max.
 */
package com.synedor.common.widget

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CircularProgressBar(
    modifier: Modifier = Modifier,
    progress: Float = 0f,
    max: Float = 100f,
    progressColor: Color = Color.Black,
    progressWidth: Dp = 7.dp,
    trackColor: Color = Color.Gray,
    trackWidth: Dp = 3.dp,
    roundCap: Boolean = false,
    startAngle: Float = 0f
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // The radius is inset by half the wider stroke so neither stroke is clipped, e.g. a 100 px
        // canvas with a 7 dp stroke at density 2 gives 50 - 7 = 43 px.
        val radius: Float = (size.minDimension / 2) - ((maxOf(trackWidth, progressWidth)).toPx() / 2)
        drawCircle(
            color = trackColor,
            radius = radius,
            center = size.center,
            style = Stroke(width = trackWidth.toPx())
        )

        val topLeft = size.center - Offset(radius, radius)
        drawArc(
            color = progressColor,
            startAngle = (270f + startAngle),
            sweepAngle = ((progress / max) * 360f),
            useCenter = false,
            topLeft = topLeft,
            size = Size(radius * 2, radius * 2),
            style = Stroke(
                width = progressWidth.toPx(),
                cap = if (roundCap) StrokeCap.Round else StrokeCap.Butt
            )
        )
    }
}
