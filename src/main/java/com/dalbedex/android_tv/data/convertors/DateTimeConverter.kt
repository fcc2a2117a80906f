package com.dalbedex.android_tv.data.convertors

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

/**
 * Converts the schedule strings of the server into [Date]s in the device's zone: ISO date-times
 * ("2024-05-01T08:30:00"), ISO dates ("2024-05-01", midnight) and times ("08:30" or "08:30:00",
 * today). A null, blank or unreadable value gives null.
 */
object DateTimeConverter {
    fun convertStringToDate(value: String?): Date? {
        if (value.isNullOrBlank()) return null
        // Formats are tried in this order. With a date-time, any offset written after the time is
        // dropped and the local fields are read in the device's zone.
        val dateTime = runCatching { LocalDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME) }
            .recoverCatching { LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay() }
            .recoverCatching { LocalDate.now().atTime(LocalTime.parse(value)) }
            .getOrNull() ?: return null
        // A local time that falls in a daylight-saving gap moves forward by the length of the gap.
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant())
    }

    /** The calendar day of [date] at the time of day of [time]. */
    fun combineDateAndTime(date: Date, time: Date): Date {
        val zone = ZoneId.systemDefault()
        val day = date.toInstant().atZone(zone).toLocalDate()
        val timeOfDay = time.toInstant().atZone(zone).toLocalTime()
        // The date comes from one value and the time of day from the other, both read in the
        // device's zone.
        return Date.from(day.atTime(timeOfDay).atZone(zone).toInstant())
    }
}
