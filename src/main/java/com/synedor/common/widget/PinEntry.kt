/*
 * Keeps a four-digit PIN keypad as Compose observable state and turns key presses into actions
 * sent through a callback. A caller calls reset first to install that callback, then feeds keys
 * through pressKey, either directly or through keyHandler. The fourth digit triggers a check. The
 * stage field selects a change-PIN flow (old, new, reenter) that reads and writes pinCode in
 * ConfigStore. Any other stage checks the entry against the stored PIN, and pinVisible mode
 * matches only two fixed codes.
 */
package com.synedor.common.widget

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import com.synedor.common.alarm.ConfigStore
import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.theme.ThemeColors
import kotlinx.coroutines.runBlocking

class PinEntry {
    val digits = mutableStateListOf<Int>()
    var secretMode by mutableStateOf(false)
    var pinVisible by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var onReset: () -> Unit = {}
        private set
    private var onAction: (msg: JsonObjectWrapper) -> Unit = { msg -> }

    /**
     * The first title is fetched by blocking on the suspend resource loader while the object is
     * being constructed.
     */
    var title by mutableStateOf(runBlocking { PinTitleLoader.load() })
    var color by mutableStateOf(ThemeColors.overlayMedium)
    var stage by mutableStateOf("")
    var firstEntry by mutableStateOf("")

    /**
     * Built from this instance, and declared after the state fields, so those fields are already
     * set up when it is created.
     */
    val keyHandler: (KeyEvent) -> Boolean = KeyToPinHandler(this)
    /**
     * Call this before any keys are pressed, because onAction starts as a no-op. It clears the
     * digits and the title but leaves stage, firstEntry and color unchanged.
     */
    fun reset(
        pinVisible: Boolean = false,
        busy: Boolean = false,
        onReset: () -> Unit = {},
        onAction: (msg: JsonObjectWrapper) -> Unit,
    ) {
        this.pinVisible = pinVisible
        this.busy = busy
        this.onReset = onReset
        this.onAction = onAction
        title = ""
        digits.clear()
        secretMode = true
    }

    /**
     * C clears all digits, B removes the last one, and any other key is parsed as a number. Keys
     * that do not parse are dropped but still reach the length check below.
     */
    fun pressKey(key: String) {
        if (key == "C") {
            digits.clear()
        } else if (key == "B") {
            if (digits.isNotEmpty()) {
                digits.removeLast()
            }
        } else {
            val numberKey = key.toIntOrNull() ?: -1
            if (numberKey != -1) {
                digits.add(numberKey)
            }
            // The check runs only at exactly four digits, so 1,2,3,4 joins to "1234". Outcomes
            // that send a result leave the digits in place.
            if (digits.size == 4) {
                var enteredPin = ""
                for (digit in digits) {
                    enteredPin += digit
                }
                // In this mode the entry is compared only with two fixed codes, each sending its
                // own action. Any other code is discarded without a message.
                if (pinVisible) {
                    digits.clear() // ready for the next code
                    if (enteredPin == "2463") {
                        val msg = JsonObjectWrapper()
                        msg.put("action", "toggleShowDebugView")
                        onAction(msg)
                        return;
                    } else if (enteredPin == "6969") {
                        val msg = JsonObjectWrapper()
                        msg.put("action", "toggleAdultMode")
                        onAction(msg)
                        return;
                    }
                    return;
                }
                // "old" checks the current pin, "new" takes the new pin, "reenter" confirms it
                when (stage) {
                    "new" -> {
                        firstEntry = enteredPin
                        stage = "reenter"
                        digits.clear()
                        return
                    }

                    "old" -> {
                        val originalPin = ConfigStore.config.get("pinCode")
                        if (originalPin.asString("0000") == enteredPin) {
                            // On a match only the stage moves on, and the title and color stay as
                            // they were.
                            stage = "new"
                        } else {
                            title = runBlocking { OldPinErrorLoader.load() }
                            color = Color.Red
                        }
                        digits.clear()
                        return
                    }

                    "reenter" -> {
                        // The confirmation must equal the entry stored during the new stage. On
                        // success the PIN is saved to the config before the result is reported.
                        if (firstEntry == enteredPin) {
                            // save the new pin
                            val config = ConfigStore.config
                            config.set("pinCode", firstEntry)
                            ConfigStore.saveConfig()
                            val msg = JsonObjectWrapper()
                            msg.put("action", "result")
                            msg.put("value", true)
                            onAction(msg)
                            return
                        }
                        // On a mismatch stage stays reenter and firstEntry is kept, so the next
                        // four digits are compared with the same first entry.
                        title = runBlocking { PinMismatchLoader.load() }
                        color = Color.Red
                        digits.clear()
                        return
                    }
                }
                // Reached for an empty or unknown stage. "0000" is the fallback passed to asString
                // when reading the stored pinCode.
                val originalPin = ConfigStore.config.get("pinCode")
                if (originalPin.asString("0000") == enteredPin) {
                    val msg = JsonObjectWrapper()
                    msg.put("action", "result")
                    msg.put("value", true)
                    onAction(msg)
                } else {
                    title = runBlocking { PinIncorrectLoader.load() }
                    color = Color.Red
                    digits.clear()
                }
            }
        }
    }
}
