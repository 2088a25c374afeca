/*
 * Turns epoch-millisecond timestamps into local calendar comparisons and display strings in the
 * system default time zone. The range helpers check whether a range starts on a reference day;
 * formatRangeFromNow uses the current instant as that day.
 */
package com.synedor.common.utils

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@OptIn(ExperimentalTime::class)
object DateTimeUtils {


    fun isSameDay(epochMillisA: Long, epochMillisB: Long): Boolean {
        // Only the local calendar date counts, so 23:30 and 00:30 the next day differ although
        // they are one hour apart.
        val tz = TimeZone.currentSystemDefault()
        val dateA = Instant.fromEpochMilliseconds(epochMillisA).toLocalDateTime(tz).date
        val dateB = Instant.fromEpochMilliseconds(epochMillisB).toLocalDateTime(tz).date
        return dateA == dateB
    }

    fun formatTime(millis: Long): String {
        if (millis==0L){
            return "00:00"
        }
        return DateFormatter.formatDate(millis, "hh:mm a")
    }

    fun formatRangeFromNow(start: Long, end: Long, showYear: Boolean): String {
        val now: Instant = Clock.System.now()

        return formatRange(now.toEpochMilliseconds(), start, end, showYear);
    }

    fun formatRange(dayMillis:Long,start:Long,end:Long, showYear: Boolean): String{
        // The fourth argument is true only when start falls on a different local date than
        // dayMillis.
        return formatDateRange(start,end,showYear, !isSameDay(dayMillis, start), true)
    }

    private val DAY_MILLIS: Long = 1.toDuration(DurationUnit.DAYS).inWholeMilliseconds

}
