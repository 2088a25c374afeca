/*
 * Draws one string on a Canvas twice: first as a stroked outline in the given color, then filled
 * with the style's own color on top. OutlinedText opens a BoxWithConstraints and passes its scope
 * to drawOutlineContent. That function measures the text against the box's maximum width and sizes
 * a Canvas to the measured layout, and the Canvas passes the same layout to drawOutline, so both
 * passes share glyph positions.
 */
package com.synedor.common.widget

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

@Composable
fun OutlinedText(
    text: String,
    style: TextStyle,
    color: Color = Color.Black,
    strokeWidth: Float = 2f,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier = modifier) {
        drawOutlineContent(text, style, overflow, maxLines, Modifier, color, strokeWidth, this) // the box has the modifier
    }
}

@Composable
private fun drawOutlineContent(
    text: String,
    style: TextStyle,
    overflow: TextOverflow,
    maxLines: Int,
    modifier: Modifier,
    color: Color,
    strokeWidth: Float,
    boxWithConstraintsScope: BoxWithConstraintsScope
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()

    // Because softWrap is false, the text never breaks onto a new line at the width limit; text
    // wider than the box is handled by the overflow mode, which defaults to Clip.
    val textLayoutResult = textMeasurer.measure(
        text = AnnotatedString(text),
        style = style,
        overflow = overflow,
        softWrap = false,
        maxLines = maxLines,
        constraints = Constraints(
            maxWidth = with(density) { boxWithConstraintsScope.maxWidth.toPx().toInt() },
        )
    )
    // Converting the measured pixel size back to dp makes the Canvas exactly as large as the text;
    // for example, 120 px at density 2 gives 60 dp.
    Canvas(
        modifier = modifier.size(
            width = with(density) { textLayoutResult.size.width.toDp() },
            height = with(density) { textLayoutResult.size.height.toDp() }
        ),
    ) {
        drawOutline(textLayoutResult, color, strokeWidth, style, this)
    }
}

/**
 * The fill is drawn after the stroke, so it covers the inner half of the centered outline; with
 * the default strokeWidth of 2f, about 1 px of outline stays visible outside each glyph.
 */
private fun drawOutline(
    textLayoutResult: TextLayoutResult,
    color: Color,
    strokeWidth: Float,
    style: TextStyle,
    drawScope: DrawScope
) = with(drawScope) {
    // border
    drawText(
        textLayoutResult = textLayoutResult,
        color = color,
        drawStyle = Stroke(width = strokeWidth),
    )
    // fill
    drawText(
        textLayoutResult = textLayoutResult, color = style.color, drawStyle = Fill
    )
}
