package com.elmemex.base.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** All times are milliseconds. Durations are formatted in UTC, dates in the device time zone. */
object TimeUtils {

    @JvmStatic
    fun secondToHHmmss(time: Int): String = secondToHHmmss(time.toLong())

    @JvmStatic
    fun secondToHHmmss(time: Long): String {
        val s = time.coerceAtLeast(0) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    @JvmStatic
    fun secondTommss(time: Long): String {
        val s = time.coerceAtLeast(0) / 1000
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
    }

    @JvmStatic
    fun timeToMMddHHmm(time: Long): String = timeFormat("MM-dd HH:mm", time)

    /** a date */
    @JvmStatic
    fun timeFormat(pattern: String, time: Long): String = SimpleDateFormat(pattern, Locale.US).format(Date(time))

    /** a duration */
    @JvmStatic
    fun timeFormat(pattern: String, time: Int): String {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(time.toLong()))
    }

    /** the current time, safe in a file name */
    @JvmStatic
    fun getStringDate(): String = timeFormat("yyyyMMddHHmmss", System.currentTimeMillis())

    /** "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") to milliseconds; 0 when it cannot be read */
    @JvmStatic
    fun StringToDate(time: String?): Long {
        if (time.isNullOrBlank()) return 0
        for (pattern in arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(time.trim())!!.time
            } catch (e: Exception) {
            }
        }
        return 0
    }
}
