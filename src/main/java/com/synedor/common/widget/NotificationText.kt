/*
 * Turns a small HTML-like markup into a styled AnnotatedString for a material Text: parseMarkup
 * copies the text between tag matches and pushes or pops span styles.
 */
package com.synedor.common.widget

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Only a six-digit hex color attribute is allowed; a tag with any other attribute doesn't match
 * and stays as text.
 */
private val markupTag = Regex("""<(/?)(b|br|span)(?:\s+style="color:#([0-9A-Fa-f]{6})")?\s*/?>""")

/**
 * Renders the markup that callers put in their strings: `<b>`, `<br>` and `<span style="color:#RRGGBB">`.
 */
internal fun parseMarkup(text: String): AnnotatedString = buildAnnotatedString {
    var last = 0
    for (tag in markupTag.findAll(text)) {
        append(text.substring(last, tag.range.first))
        last = tag.range.last + 1
        val (closing, name, color) = tag.destructured
        // br is checked first, so </br> adds a newline; a plain span pushes an empty style so its
        // closing tag has something to pop.
        when {
            name == "br" -> append("\n")
            // Closing tags pop the innermost style whatever their name; a stray one with nothing
            // pushed is ignored.
            closing.isNotEmpty() -> try { pop() } catch (_: IllegalStateException) {}
            name == "b" -> pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            // Opaque alpha is ORed on: "ff0000" becomes 0xFFFF0000, solid red.
            color.isNotEmpty() -> pushStyle(SpanStyle(color = Color(0xFF000000 or color.toLong(16))))
            else -> pushStyle(SpanStyle())
        }
    }
    append(text.substring(last))
}

@Composable
fun NotificationText(
    text: String,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text = remember(text) { parseMarkup(text) },
        modifier = Modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        overflow = overflow,
        maxLines = maxLines,
    )
}
