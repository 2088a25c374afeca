/*
 * Hands out the shared AlarmServiceImpl, creating it on first use, and measures the time left
 * before an alarm.
 */
package com.synedor.common.alarm

import java.util.Calendar

internal object AlarmServiceHolder {

    @JvmStatic
    fun getInstance(): AlarmServiceImpl {
        val current = AlarmServiceImpl.getInstance()
        // When no instance is stored yet, a new one is stored first, and then its saved alarms are
        // loaded and rescheduled.
        if (current == null) {
            val created = AlarmServiceImpl()
            AlarmServiceImpl.setInstance(created)
            AlarmServiceImpl.reloadAlarms(created)
            return created
        }
        return current
    }

    fun remainingMs(alarmTimeMs: Long): Long {
        return alarmTimeMs - Calendar.getInstance().timeInMillis
    }
}
