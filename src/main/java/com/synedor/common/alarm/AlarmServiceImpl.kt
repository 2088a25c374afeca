/*
 * Keeps persisted one-shot alarms and fires them through a java.util.Timer. schedule derives an id
 * from the alarm's key and start time, records the alarm in both maps, saves the document to
 * alarm.dat and queues an AlarmTask; cancel stops the task and drops the entries. reloadAlarms
 * must run load before restoreAlarms so the maps exist before they are replayed. The mutating
 * methods are synchronized, while tasks is a concurrent map because AlarmTask writes to it from
 * the timer thread.
 */
package com.synedor.common.alarm

import com.synedor.common.cache.SboxObject
import com.synedor.common.utils.ByteCodecProvider
import com.synedor.common.utils.FileAccessProvider
import io.github.logging.core.Logger
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

internal class AlarmServiceImpl : AlarmService {

    /**
     * The default does nothing; tasks from schedule capture the callback current at scheduling,
     * while restored tasks look it up when they fire.
     */
    private var callback: (SboxObject) -> Unit = { _ -> }
    fun getCallback(): (SboxObject) -> Unit = callback
    override fun setCallback(cb: (SboxObject) -> Unit) { callback = cb }

    /**
     * alarmData is the saved document; alarmIds and alarmTimes are its idMap and timeMap children,
     * and schedule stores the same alarm object in both under one id.
     */
    private var alarmData: SboxObject = SboxObject()
    private var alarmIds: SboxObject = SboxObject()
    private var alarmTimes: SboxObject = SboxObject()

    val timer = Timer()
    val tasks = ConcurrentHashMap<String, TimerTask>() // the timer thread adds rescheduled tasks

    private fun load() {
        try {
            val path = "${FileAccessProvider.create().getRootPath()}/alarm.dat"
            val bytes = FileAccessProvider.create().readFileBytes(path)
            // Falls back to reading the bytes as plain text when the codec cannot decode them.
            val decoded = try { ByteCodecProvider.create().decode(bytes) } catch (e: Exception) { bytes.decodeToString() }
            alarmData = SboxObject(decoded)
            alarmIds = alarmData["idMap"].asObject()
            alarmTimes = alarmData["timeMap"].asObject()
        } catch (e: Exception) {
            // On any failure, such as a missing file, the current maps are attached to the
            // document so later saves still write both keys.
            alarmData["idMap"] = alarmIds
            alarmData["timeMap"] = alarmTimes
        }
    }

    private fun save() {
        try {
            val path = "${FileAccessProvider.create().getRootPath()}/alarm.dat"
            val bytes = ByteCodecProvider.create().encode(alarmData.toJsonString())
            FileAccessProvider.create().writeFileBytes(path, bytes)
        } catch (e: Exception) {}
    }

    /**
     * Channel alarms key on channelId alone, e.g. "c7"; addon alarms join addonId with the name,
     * or the title when name is empty, e.g. "a1_News"; anything else, or an error, gives an empty
     * key, which schedule, cancel and isScheduled reject.
     */
    private fun alarmKey(alarm: SboxObject): String {
        return try {
            when {
                alarm.hasKey("channelId") -> alarm["channelId"].asString("")
                alarm.hasKey("addonId") -> {
                    val title = alarm["name"].asString("").ifEmpty { alarm["title"].asString("") }
                    "${alarm["addonId"].asString()}_$title"
                }
                else -> ""
            }
        } catch (e: Exception) { "" }
    }

    @Synchronized
    fun restoreAlarms() {
        try {
            val t = Calendar.getInstance().timeInMillis
            for (ts in alarmTimes.keys().toList()) {
                try {
                    // For the id "c7:_:5000" this parses 5000; a key that does not parse is logged
                    // and skipped but left in the map.
                    val tsLong = ts.substringAfterLast(":_:").toLong() // keyed by alarm id, ending in the start time
                    val alarm = alarmTimes[ts].asObject()
                    val alarmId = alarm["alarmId"].asString()
                    if (tsLong <= t) {
                        alarmTimes.remove(ts)
                        alarmIds.remove(alarmId)
                    } else {
                        val task = AlarmTask(alarm) { getCallback()(it) }
                        tasks[alarmId] = task
                        timer.schedule(task, Date(if (alarm["isPreview"].asBoolean(false)) tsLong - 60_000 else tsLong))
                    }
                } catch (e: Exception) { Logger.c("", e, "") }
            }
            // Saving persists the pruned past alarms.
            save()
        } catch (e: Exception) { Logger.c("", e, "") }
    }

    override fun isSupported(): Boolean = true

    @Synchronized
    override fun schedule(alarm: SboxObject): Boolean {
        return try {
            val alarmTime = alarm["startUtcMs"].asLong()
            val remaining = AlarmServiceHolder.remainingMs(alarmTime)
            if (remaining <= 0) return false

            val key = alarmKey(alarm)
            if (key.isEmpty()) return false
            val alarmId = "${key}:_:$alarmTime"

            // With 90000 ms left, this is a preview firing 30 s from now; with 45000 ms left, the
            // task fires at the start time itself.
            val isPreview = remaining > 60_000
            val alarmWithFlags = SboxObject(alarm.toJsonString()).apply {
                put("isPreview", isPreview)
                put("alarmId", alarmId)
            }

            alarmTimes[alarmId] = alarmWithFlags
            alarmIds[alarmId] = alarmWithFlags
            save()

            val task = AlarmTask(alarmWithFlags, getCallback())
            tasks[alarmId] = task

            // A preview fires one minute before the start time, the alarm itself at the start time.
            timer.schedule(task, Date(if (isPreview) alarmTime - 60000 else alarmTime))
            true
        } catch (e: Exception) { Logger.c("", e, ""); false }
    }

    @Synchronized
    override fun cancel(alarm: SboxObject): Boolean {
        return try {
            val alarmTime = alarm["startUtcMs"].asLong()
            val key = alarmKey(alarm)
            if (key.isEmpty()) return false
            val alarmId = "${key}:_:$alarmTime"

            // The task is stopped even when no saved entry exists, so the false result below can
            // still follow a cancelled task.
            tasks[alarmId]?.cancel()
            tasks.remove(alarmId)

            if (!alarmIds.hasKey(alarmId)) return false
            alarmIds.remove(alarmId)
            alarmTimes.remove(alarmId)
            save()
            true
        } catch (e: Exception) { Logger.c("", e, ""); false }
    }

    @Synchronized
    override fun isScheduled(alarm: SboxObject): Boolean {
        return try {
            val alarmTime = alarm["startUtcMs"].asLong()
            // A past start time also clears any leftover task and saved entry for that alarm.
            if (alarmTime <= Date().time) { cancel(alarm); return false }
            val key = alarmKey(alarm)
            if (key.isEmpty()) return false
            val alarmId = "${key}:_:$alarmTime"
            alarmIds.hasKey(alarmId)
        } catch (e: Exception) { false }
    }

    companion object {
        @Volatile
        private var instance: AlarmServiceImpl? = null

        fun getInstance(): AlarmServiceImpl? = instance
        fun setInstance(value: AlarmServiceImpl?) { instance = value }
        fun reloadAlarms(service: AlarmServiceImpl) { service.load(); service.restoreAlarms() }
    }
}
