/*
 * Converts between epoch-millisecond timestamps and date strings, using SimpleDateFormat patterns
 * given by the caller.
 */
package com.synedor.common.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatter {
    fun formatDate(
        timestamp: Long,
        pattern: String
    ): String {
        // Formats in the default locale and time zone, unlike parseDate, which reads in UTC.
        return SimpleDateFormat(pattern).format(Date(timestamp))
    }

    fun parseDate(
        dateStr: String,
        pattern: String
    ): Long {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val sdf = SimpleDateFormat(pattern, Locale.US)
        // The UTC calendar makes parsing zone-independent: parseDate("1970-01-02", "yyyy-MM-dd")
        // returns 86400000.
        sdf.calendar = cal
        val date = sdf.parse(dateStr)
        return date?.time ?: 0L
    }
}
