/*
 * Adapts raw AWT key events into Compose KeyEvents so that a Compose-style key callback can serve
 * as an AlarmFilter, and the callback's Boolean becomes the match result.
 */
package com.synedor.common.widget

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import com.synedor.common.alarm.AlarmFilter

internal class KeyEventFilter(
    private val callback: (KeyEvent) -> Boolean,
) : AlarmFilter {

    override fun matches(event: Any): Boolean {
        val awt = event as java.awt.event.KeyEvent
        // Pressed maps to down and released to up; typed events and any other id become Unknown.
        val type = when (awt.id) {
            java.awt.event.KeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
            java.awt.event.KeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
            else -> KeyEventType.Unknown
        }
        // Key is built from both code and location, so left and right variants of one key stay
        // distinct.
        return callback(KeyEvent(Key(awt.keyCode, awt.keyLocation), type, awt.keyChar.code, nativeEvent = awt))
    }

    // Equality follows the wrapped callback so an equivalent filter can be unregistered.
    override fun equals(other: Any?): Boolean {
        return other is KeyEventFilter && callback == other.callback
    }

    /**
     * Hashing the same callback keeps hashCode consistent with equals for hash-based lookups.
     */
    override fun hashCode(): Int = callback.hashCode()
}
