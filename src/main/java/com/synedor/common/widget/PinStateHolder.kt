package com.synedor.common.widget

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PinStateHolder {
    var pinPrompt by mutableStateOf("")
    var pinMessage by mutableStateOf("")
    var pinDetail by mutableStateOf("")
    var pinHint by mutableStateOf("")
    var pinStatus by mutableStateOf("")
    var pinLabel by mutableStateOf("")
        private set
    var pinAttempts by mutableStateOf(0)
        private set
    var pinNote by mutableStateOf("")
        private set

    fun clearAll() {
        pinPrompt = ""
        pinMessage = ""
        pinDetail = ""
        pinHint = ""
        pinStatus = ""
    }
}
