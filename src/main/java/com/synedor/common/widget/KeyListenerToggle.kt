/*
 * Registers a filter wrapping the entry's key handler in secret mode, otherwise unregisters one;
 * the newly built wrapper equals earlier ones because filters compare by callback.
 */
package com.synedor.common.widget

import com.synedor.common.alarm.AlarmFilterRegistry

internal class KeyListenerToggle(
    private val entry: PinEntry,
) {

    suspend fun run() {
        if (entry.secretMode)
            AlarmFilterRegistry.register(KeyEventFilter(entry.keyHandler))
        else
            AlarmFilterRegistry.unregister(KeyEventFilter(entry.keyHandler))
    }
}
