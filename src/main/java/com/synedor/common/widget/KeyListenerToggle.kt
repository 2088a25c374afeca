package com.synedor.common.widget

import com.synedor.common.alarm.AlarmFilterRegistry

internal class KeyListenerToggle(
    private val settings: PinEntry,
) {

    suspend fun runSuspend() {
        if (settings.secretMode)
            AlarmFilterRegistry.register(KeyEventFilter(settings.keyHandler))
        else
            AlarmFilterRegistry.unregister(KeyEventFilter(settings.keyHandler))
    }
}
