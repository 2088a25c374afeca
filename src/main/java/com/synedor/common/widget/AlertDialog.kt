/*
 * Shows a material alert dialog built from a MessageDialogState, and draws nothing while visible
 * is false. The state supplies the title, the message, the confirm and cancel button content, and
 * the close callback. The text uses the scrim color on a white rounded surface.
 */
package com.synedor.common.widget

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.synedor.common.theme.ThemeColors

@Composable
fun AlertDialog(message: MessageDialogState) {
    if (message.visible) {
        // A back press or a tap outside the dialog calls onClose, apart from the two button slots.
        AlertDialog(
            onDismissRequest = { message.onClose() },
            confirmButton = message.onConfirm,
            dismissButton = message.onCancel,
            title = { titleText(message) },
            text = { messageText(message) },
            shape = RoundedCornerShape(8.dp),
            backgroundColor = ThemeColors.white,
            contentColor = ThemeColors.white,
        )
    }
}

@Composable
private fun titleText(message: MessageDialogState) {
    Text(
        text = message.title,
        color = ThemeColors.scrim,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun messageText(message: MessageDialogState) {
    NotificationText(
        text = message.message,
        color = ThemeColors.scrim,
        fontWeight = FontWeight.Medium,
    )
}
