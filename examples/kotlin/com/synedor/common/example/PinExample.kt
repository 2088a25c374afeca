// The module's one example: a window showing the PIN dialog, set up as the app's launcher would.
// Keys typed in the window reach the dialog through AlarmFilterRegistry; each outcome shows as a notification,
// then the dialog closes and opens again for the next round.
package com.synedor.common.example

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.synedor.common.alarm.AlarmFilterRegistry
import com.synedor.common.utils.UiUtils
import com.synedor.common.widget.NotificationPanel
import com.synedor.common.widget.NotificationViewModel
import com.synedor.common.widget.PinEntry
import com.synedor.common.widget.PincodeDialog
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun main() = application {
    val pin = remember { PinEntry() }
    val notifications = remember { NotificationViewModel() }
    val scope = rememberCoroutineScope()
    fun ask() {
        pin.reset(onReset = ::exitApplication) { msg ->
            notifications.addNotification("PIN dialog", msg.toJsonString())
            pin.secretMode = false // slides out and leaves composition, so the next round starts afresh
            scope.launch { delay(1000); ask() }
        }
    }
    DisposableEffect(Unit) {
        val keys = KeyEventDispatcher { AlarmFilterRegistry.dispatch(it) }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keys)
        ask()
        onDispose { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys) }
    }
    Window(onCloseRequest = ::exitApplication, title = "PIN example", state = rememberWindowState(width = 480.dp, height = 720.dp)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LaunchedEffect(maxWidth, maxHeight) { UiUtils.updateScreenSize(maxWidth, maxHeight) }
            PincodeDialog(pin)
            NotificationPanel(notifications, compact = false)
        }
    }
}
