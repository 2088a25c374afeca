/*
 * Tests PincodeDialog through one PinEntry that every helper shares. show() resets the entry with
 * callbacks that count resets and record each action as a JSON string, and it composes the dialog
 * only on its first call. tap() clicks keys on screen, and type() sends AWT key presses through
 * AlarmFilterRegistry. The tests cover entering the PIN, closing the dialog, changing the PIN
 * stored in ConfigStore under "pinCode", and secret codes.
 */
package com.synedor.common.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.synedor.common.alarm.AlarmFilterRegistry
import com.synedor.common.alarm.ConfigStore
import com.synedor.common.cache.SboxObject
import com.synedor.common.utils.UiUtils
import java.util.Locale
import javax.swing.JPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class PincodeDialogTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Each action object passed to the reset callback is stored as its toJsonString() form.
     */
    private val actions = mutableListOf<String>()
    private var resets = 0
    private val pin = PinEntry()

    init {
        Locale.setDefault(Locale.US)
        UiUtils.updateScreenSize(400.dp, 800.dp)
    }

    /**
     * Content can be set only once per rule, so later show() calls reuse the composed dialog and
     * only re-reset the shared pin.
     */
    private var shown = false

    private fun show(pinVisible: Boolean = false, busy: Boolean = false) {
        // The reset callbacks are reinstalled on every call, so resets keeps counting across
        // repeated show() calls within a test.
        pin.reset(pinVisible, busy, onReset = { resets++ }) { actions += it.toJsonString() }
        if (!shown) compose.setContent { PincodeDialog(pin) }
        shown = true
        compose.waitForIdle()
    }

    private fun tap(vararg keys: String) {
        keys.forEach {
            // "C" and "B" stand for the icon keys, found by content description; any other string
            // is clicked as a visible digit label.
            when (it) {
                "C" -> compose.onNodeWithContentDescription("Remove").performClick()
                "B" -> compose.onNodeWithContentDescription("Delete").performClick()
                else -> compose.onNodeWithText(it).performClick()
            }
        }
        compose.waitForIdle()
    }

    private fun type(vararg codes: Int) {
        codes.forEach {
            // The key char is CHAR_UNDEFINED, so only the virtual key code identifies the key.
            val event = java.awt.event.KeyEvent(JPanel(), java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, it,
                java.awt.event.KeyEvent.CHAR_UNDEFINED, java.awt.event.KeyEvent.KEY_LOCATION_STANDARD)
            // Every typed key must be reported as handled by the registry.
            assertTrue(AlarmFilterRegistry.dispatch(event))
        }
        compose.waitForIdle()
    }

    @Test
    fun enteringThePinByBoardAndKeyboard() {
        ConfigStore.config.remove("pinCode")
        show()
        compose.onNodeWithText("Enter the mode PIN").assertExists()
        // After 1, 2, Delete and Remove, no digits remain.
        tap("1", "2", "B", "C")
        assertEquals(0, pin.digits.size)
        tap("1", "2", "3", "4")
        compose.onNodeWithText("Enter the PIN code").assertExists()
        // A rejected PIN turns the colour red, clears the digits and switches the prompt to "Enter
        // the PIN code".
        assertEquals(Color.Red, pin.color)
        assertEquals(0, pin.digits.size)

        // The sequence 0, 5, backspace leaves [0]; the three tapped zeros then complete 0000.
        type(java.awt.event.KeyEvent.VK_0, java.awt.event.KeyEvent.VK_5, java.awt.event.KeyEvent.VK_BACK_SPACE)
        assertEquals(listOf(0), pin.digits.toList())
        tap("0", "0", "0")
        assertEquals(listOf("""{"action":"result","value":true}"""), actions)
    }

    @Test
    fun closingByBackButtonAndBackdrop() {
        show()
        val title = compose.onNodeWithText("Enter the mode PIN").fetchSemanticsNode().boundsInRoot
        // The click is 20 px left of the title's bounds, level with its centre, and the test
        // expects it to hit the back control, giving exactly one reset.
        compose.onRoot().performTouchInput { click(Offset(title.left - 20f, title.center.y)) }
        compose.waitForIdle()
        assertEquals(1, resets)

        show()
        // The corner click hits the backdrop and must give the second reset.
        compose.onRoot().performTouchInput { click(Offset(5f, 5f)) }
        compose.waitForIdle()
        assertEquals(2, resets)
        assertTrue(!pin.secretMode)
        // With the dialog closed, a digit key press must not add to digits.
        AlarmFilterRegistry.dispatch(java.awt.event.KeyEvent(JPanel(), java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
            java.awt.event.KeyEvent.VK_1, '1', java.awt.event.KeyEvent.KEY_LOCATION_STANDARD))
        assertTrue(pin.digits.isEmpty())
    }

    @Test
    fun changingThePinInThreeStages() {
        // The busy flag starts the change flow in three stages: the old PIN, then the new PIN,
        // then the new PIN again.
        ConfigStore.config["pinCode"] = "1357"
        show(busy = true)
        compose.onNodeWithText("Old PIN code").assertExists()
        tap("1", "3", "5", "7")
        compose.onNodeWithText("New PIN code").assertExists()
        tap("2", "4", "6", "8")
        compose.onNodeWithText("Re-enter the new PIN code").assertExists()
        // A re-entry that differs (2469 against 2468) turns the colour red and reports no action.
        tap("2", "4", "6", "9")
        assertEquals(Color.Red, pin.color)
        assertTrue(actions.isEmpty())
        tap("2", "4", "6", "8")
        assertEquals(listOf("""{"action":"result","value":true}"""), actions)
        // Only the matching re-entry stores the new PIN and reports result true.
        assertEquals("2468", ConfigStore.config["pinCode"].asString())

        pin.secretMode = false
        compose.waitForIdle()
        show(busy = true)
        compose.onNodeWithText("Old PIN code").assertExists()
        tap("1", "3", "5", "7")
        // After the change, the old 1357 is rejected and the prompt becomes "Enter the PIN code".
        assertEquals(Color.Red, pin.color)
        compose.onNodeWithText("Enter the PIN code").assertExists()
    }

    @Test
    fun secretCodesWhenThePinIsVisible() {
        show(pinVisible = true)
        compose.onNodeWithText("Auto").assertExists()
        // The code 2463 reports toggleShowDebugView. The digits are then cleared by hand so that
        // 6969 is read as a fresh code and reports toggleAdultMode.
        tap("2", "4", "6", "3")
        pin.digits.clear()
        tap("6", "9", "6", "9")
        assertEquals(listOf("""{"action":"toggleShowDebugView"}""", """{"action":"toggleAdultMode"}"""), actions)
    }
}
