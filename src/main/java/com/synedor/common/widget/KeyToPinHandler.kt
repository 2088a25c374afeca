/*
 * Maps Compose key-down events to presses on the owning PinEntry: Backspace sends "B", and top-row
 * or numpad digits send the digit as a one-character string. The returned boolean tells Compose
 * whether the event was consumed.
 */
package com.synedor.common.widget

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class KeyToPinHandler(
    private val owner: PinEntry,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var keyHandled = false
        // Only key-down is acted on, so key-up events are ignored and reported as unhandled.
        if (event.type == KeyEventType.KeyDown) {
            var key = ""
            if (event.key == Key.Backspace) {
                keyHandled = true
                owner.pressKey("B")
                return keyHandled
            } else {
                key = when (event.key) {
                    Key.Zero, Key.NumPad0 -> "0"
                    Key.One, Key.NumPad1 -> "1"
                    Key.Two, Key.NumPad2 -> "2"
                    Key.Three, Key.NumPad3 -> "3"
                    Key.Four, Key.NumPad4 -> "4"
                    Key.Five, Key.NumPad5 -> "5"
                    Key.Six, Key.NumPad6 -> "6"
                    Key.Seven, Key.NumPad7 -> "7"
                    Key.Eight, Key.NumPad8 -> "8"
                    Key.Nine, Key.NumPad9 -> "9"
                    else -> ""
                }
                // Any other key maps to an empty string, skips owner and returns false, leaving
                // the event to other handlers.
                if (key.isNotEmpty()) {
                    keyHandled = true
                    owner.pressKey(key)
                }
            }
        }
        return keyHandled
    }
}
