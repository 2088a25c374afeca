/*
 * Holds a list dialog's state in Compose state objects, so changes to visibility, text, items or
 * index recompose readers; the two callbacks are plain fields.
 */
package com.synedor.common.widget

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synedor.common.cache.JsonObjectWrapper

/**
 * State of a [SelectListDialog]: its visibility, title text, items, selected index and callbacks.
 */
class PopupState {
    /**
     * Read-only from outside; only setVisible changes it.
     */
    private val visibleState = mutableStateOf(false)
    val visible: Boolean
        get() = visibleState.value

    fun setVisible(value: Boolean) {
        visibleState.value = value
    }

    var text by mutableStateOf("")
    val items = mutableStateListOf<JsonObjectWrapper>()
    var index by mutableStateOf(-1)
    var onSelect: (Int) -> Unit = {}
    var onDismiss: () -> Unit = {}
}
