/*
 * Tests the select-list, alert, notification and debug-view composables by rendering each through
 * the shared compose rule. The tests drive them with clicks and touch input, then check both the
 * nodes on screen and the callbacks or state they change. The debug-view test writes to the global
 * PinStateHolder and ConfigStore objects, so those values stay set for any later test in the same
 * JVM.
 */
package com.synedor.common.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.synedor.common.alarm.ConfigStore
import com.synedor.common.cache.SboxObject
import com.synedor.common.resources.StringAccessor
import com.synedor.common.resources.new_pin
import com.synedor.common.utils.UiUtils
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class DialogsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * JUnit makes a new instance for each test, so this runs before every test. The US default
     * locale makes resource strings such as StringAccessor.new_pin resolve to the English text
     * that the assertions look for.
     */
    init {
        Locale.setDefault(Locale.US)
        UiUtils.updateScreenSize(400.dp, 800.dp)
    }

    @Test
    fun selectListShowsItemsSelectsAndDismisses() {
        // Callbacks append here in call order, so one assertEquals checks both which callbacks
        // fired and their sequence.
        val events = mutableListOf<String>()
        val state = PopupState().apply {
            text = "Audio"
            items += SboxObject().apply { put("name", "English"); put("subName", "Stereo"); put("ivIcon", Icons.Rounded.Star) }
            items += SboxObject().apply { put("name", ""); put("nameRes", StringAccessor.new_pin) }
            // The icon URL points at a loopback port that the test does not serve.
            items += SboxObject().apply { put("name", "Remote"); put("icon", "http://127.0.0.1:1/none.png"); put("ivIcon", Icons.Rounded.Star) }
            // The index is zero-based: "Remote" is the third item, so clicking it reports "select
            // 2".
            index = 1
            onSelect = { events += "select $it" }
            onDismiss = { events += "dismiss" }
            setVisible(true)
        }
        compose.setContent { SelectListDialog(state) }
        listOf("Audio", "English", "Stereo", "New PIN code", "Remote").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Checklist").assertExists()
        // waitUntil polls for up to 10 s until exactly two nodes carry an empty content
        // description. This lets content that appears asynchronously settle before anything is
        // clicked.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("").fetchSemanticsNodes().size == 2 }

        compose.onNodeWithText("Remote").performClick()
        // The click lands at (5,5) of the last root in the tree, which the test treats as the
        // popup's window. Clicking there must dismiss the list after the selection.
        compose.onAllNodes(isRoot()).onLast().performTouchInput { click(Offset(5f, 5f)) }
        compose.waitForIdle()
        assertEquals(listOf("select 2", "dismiss"), events)
        assertFalse(state.visible)
        compose.onNodeWithText("English").assertDoesNotExist()
    }

    @Test
    fun alertDialogShowsTitleMarkupAndButtons() {
        val events = mutableListOf<String>()
        val message = MessageDialogState()
        message.show("Notice", "Hello <b>World</b><br>again", onConfirm = {
            Button(onClick = { events += "ok" }) { Text("OK") }
        }, onCancel = {
            Button(onClick = { events += "cancel" }) { Text("Cancel") }
        }, onClose = { events += "close" })
        compose.setContent { Box { AlertDialog(message) } }
        compose.onNodeWithText("Notice").assertExists()
        compose.onNodeWithText("Hello World\nagain").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Cancel").performClick()
        // A corner click on the dialog's root must call onClose after both button callbacks have
        // run.
        compose.onAllNodes(isRoot()).onLast().performTouchInput { click(Offset(2f, 2f)) }
        compose.waitForIdle()
        assertEquals(listOf("ok", "cancel", "close"), events)
    }

    @Test
    fun notificationsShowNewestFirstAndGoAfterThreeSeconds() {
        val model = NotificationViewModel()
        compose.setContent { NotificationPanel(model, compact = false) }
        model.addNotification("First", "one")
        model.addNotification("Second", "<b>two</b>")
        compose.waitForIdle()
        val first = compose.onNodeWithText("First").fetchSemanticsNode().boundsInRoot.top
        // The newer notification, "Second", must have a smaller top coordinate, that is, sit above
        // "First".
        assertTrue(compose.onNodeWithText("Second").fetchSemanticsNode().boundsInRoot.top < first)
        compose.onNodeWithText("two").assertExists()
        // The 6 s limit leaves margin over the three seconds in the test name. The wait ends only
        // when no "Noti Icon" nodes remain, and the model list must then be empty too.
        compose.waitUntil(6_000) { compose.onAllNodesWithContentDescription("Noti Icon").fetchSemanticsNodes().isEmpty() }
        assertTrue(model.notifications.isEmpty())
    }

    @Test
    fun playerDebugViewShowsPinStateTextsWhenEnabled() {
        PinStateHolder.sourceName = "Origin"
        PinStateHolder.url = "http://media/x"
        PinStateHolder.mediaInfo = "Video: codec=png"
        compose.setContent { PlayerDebugView() }
        // If showDebugView is not true in ConfigStore, none of the PinStateHolder texts appear.
        compose.onNodeWithText("Origin", substring = true).assertDoesNotExist()
        ConfigStore.config["showDebugView"] = true
        compose.setContent { PlayerDebugView() }
        // The source name and URL appear as a single text node in the form "name : \nurl".
        compose.onNodeWithText("Origin : \nhttp://media/x").assertExists()
        compose.onNodeWithText("Video: codec=png").assertExists()
    }
}
