package com.tordevo.shealth.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Times are epoch milliseconds, formatted and cut into days in UTC.
 */
object DateUtils {
    /**
     * 86,400,000 ms; startOfDay cuts on this, so days never shift with daylight saving.
     */
    const val DAY_MS = 24 * 3600 * 1000L

    fun now() = System.currentTimeMillis()

    /**
     * A new formatter per call, since one SimpleDateFormat shared across threads is not safe.
     */
    fun format(ms: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    /** The UTC midnight at or before ms. */
    fun startOfDay(ms: Long) = ms - Math.floorMod(ms, DAY_MS)

    /** A duration in hours, the unit that the sleep payloads send. */
    fun toHours(ms: Long) = ms / 3_600_000.0
}
