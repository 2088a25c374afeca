/*
 * Holds process-wide Compose observable text fields and one count, so any composable reading them
 * recomposes when they change. The channel, peers and note fields can be written only inside this
 * object.
 */
package com.synedor.common.widget

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PinStateHolder {
    var sourceName by mutableStateOf("")
    var message by mutableStateOf("")
    var url by mutableStateOf("")
    var hint by mutableStateOf("")
    var mediaInfo by mutableStateOf("")
    var channel by mutableStateOf("")
        private set
    var peers by mutableStateOf(0)
        private set
    var note by mutableStateOf("")
        private set

    /**
     * Resets the five publicly writable text fields, and leaves channel, peers and note as they
     * are.
     */
    fun clearAll() {
        sourceName = ""
        message = ""
        url = ""
        hint = ""
        mediaInfo = ""
    }
}
