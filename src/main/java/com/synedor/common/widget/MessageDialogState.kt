/*
 * Holds the state of a message dialog: show stores the title, message and callbacks, then sets
 * visible last, so the dialog opens with the new content.
 */
package com.synedor.common.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MessageDialogState {
    var visible by mutableStateOf(false)

    var title by mutableStateOf("")

    var message by mutableStateOf("")

    /**
     * The callbacks are plain properties, not snapshot state, so changing them alone triggers no
     * recomposition; show pairs them with visible.
     */
    var onConfirm: @Composable () -> Unit = {}
        private set

    var onCancel: (@Composable () -> Unit)? = null
        private set

    var onClose: () -> Unit = {}
        private set

    fun show(
        title: String = "",
        message: String = "",
        onConfirm: @Composable () -> Unit,
        onCancel: (@Composable () -> Unit)? = null,
        onClose: () -> Unit = {},
    ) {
        this.title = title
        this.message = message
        this.onConfirm = onConfirm
        this.onCancel = onCancel
        this.onClose = onClose
        this.visible = true
    }
}
