/*
 * Runs one timer firing of an alarm and hands a content object to the callback on the Swing event
 * thread. A final firing cancels the alarm in the shared service and picks playLive, playAddon or
 * showNoti from the keys present; a preview firing sends a one-minute notice and queues a fresh
 * non-preview task for the start time under the same id.
 */
package com.synedor.common.alarm

import com.synedor.common.cache.SboxObject
import io.github.logging.core.Logger
import java.util.Date
import java.util.TimerTask
import javax.swing.SwingUtilities

internal class AlarmTask(
    private val alarm: SboxObject,
    private val callback: (SboxObject) -> Unit
) : TimerTask() {

    override fun run() {
        try {
            val title = alarm["name"].asString("").ifEmpty { alarm["title"].asString("") }
            if (!alarm["isPreview"].asBoolean(false)) {
                // Cancelling first removes the saved entry and the task record, so restoreAlarms
                // will not replay the finished alarm on the next load.
                AlarmServiceHolder.getInstance().cancel(alarm)
                val content = SboxObject()
                when {
                    alarm.hasKey("channelId") -> {
                        content.put("action", "playLive"); content.put("chId", alarm["channelId"].asString())
                    }
                    alarm.hasKey("addonId") -> {
                        content.put("action", "playAddon"); content.put("content", alarm)
                    }
                    else -> {
                        content.put("action", "showNoti")
                        content.put("msg", "The <b>$title</b> starts now.")
                        content.put("content", alarm)
                    }
                }
                SwingUtilities.invokeLater { callback(content) }
            } else {
                val content = SboxObject()
                content.put("action", "showNoti")
                content.put("msg", "The <b>$title</b> starts after 1 minute.")
                content.put("content", alarm)
                SwingUtilities.invokeLater { callback(content) }

                // Reschedule the same alarm for its actual start time.
                val next = SboxObject(alarm.toJsonString()).apply { put("isPreview", false) }
                val task = AlarmTask(next, callback)
                val alarmTime = next["startUtcMs"].asLong()
                val alarmId = next["alarmId"].asString()
                // Replacing the entry under the same alarmId lets cancel stop the rescheduled task
                // instead of the finished preview.
                AlarmServiceHolder.getInstance().tasks[alarmId] = task
                AlarmServiceHolder.getInstance().timer.schedule(task, Date(alarmTime))
            }
        } catch (e: Exception) { Logger.c("", e, "") }
    }
}
