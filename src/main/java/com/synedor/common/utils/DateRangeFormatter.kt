/*
 * Formats a start and end timestamp as one localized range string in the system time zone, with
 * the flags choosing the start's pattern.
 */
package com.synedor.common.utils

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun formatDateRange(
    startTimestamp: Long,
    endTimestamp: Long,
    showYear: Boolean,
    showDate: Boolean, // 是否显示日期部分
    showTime: Boolean  // 是否显示时间部分
): String {
    // Any failure while formatting yields an empty string instead of an exception.
    return try {
        val zoneId = ZoneId.systemDefault()
        val start = Instant.ofEpochMilli(startTimestamp).atZone(zoneId)
        val end = Instant.ofEpochMilli(endTimestamp).atZone(zoneId)
        // 根据参数组合构建模式
        val pattern = when {
            // showTime matters only together with showDate; without showDate the start is shown as
            // time only.
            showDate && showTime -> if (showYear) "yyyy/MM/dd a hh:mm" else "MMM dd a hh:mm"
            showDate -> if (showYear) "yyyy/MM/dd" else "MMM dd"
            else -> "a hh:mm" // 仅时间
        }
        val formatter = DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
        val startStr = formatter.format(start)
        // 结束时间只显示时间部分
        val endStr = DateTimeFormatter.ofPattern("a hh:mm", Locale.getDefault()).format(end)
        // Only the time-only start pattern can equal the end's pattern, so a range collapses only
        // then: a start and end both at 09:05 give "AM 09:05" alone.
        if (startStr == endStr) {
            startStr
        } else {
            "$startStr – $endStr"
        }
    } catch (e: Exception) {
        ""
    }
}
