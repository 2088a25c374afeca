package com.synedor.common.widget

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * Tap gesture handler that detects URL tap positions from AnnotatedString annotations
 * and delegates to [onLinkClick] or [uriHandler].
 *
 * @param state Mutable holder for the latest TextLayoutResult
 * @param text The AnnotatedString being rendered (for string annotation hit-testing)
 * @param onLinkClick Optional callback for URL tap. If null, uses uriHandler.
 * @param uriHandler Used when onLinkClick is null
 */
class LinkTapHandler(
    private val state: MutableState<TextLayoutResult?>,
    private val text: AnnotatedString,
    private val onLinkClick: ((String) -> Unit)?,
    private val uriHandler: UriHandler,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = ::handleTap)
    }

    private fun handleTap(offset: Offset) {
        // Taps that arrive before the first layout is reported are dropped, because the tap
        // position cannot be mapped to a character yet.
        val layout = state.value ?: return
        val position = layout.getOffsetForPosition(offset)
        // A zero-length range at the tapped offset finds "url" annotations covering that
        // character; if several overlap, only the first is used.
        val annotation = text.getStringAnnotations(
            tag = "url",
            start = position,
            end = position,
        ).firstOrNull()
        if (annotation != null) {
            val url = annotation.item
            if (onLinkClick != null) {
                onLinkClick(url)
            } else {
                // openUri can throw, such as when nothing can handle the URI, so a bad link does
                // not crash the tap handler.
                try {
                    uriHandler.openUri(url)
                } catch (_: Exception) {
                    // Failures to open the URI are ignored
                }
            }
        }
    }
}
