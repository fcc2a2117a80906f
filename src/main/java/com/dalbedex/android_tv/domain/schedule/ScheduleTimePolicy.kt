package com.dalbedex.android_tv.domain.schedule

import com.dalbedex.android_tv.client.enumerations.ScheduleType
import com.dalbedex.android_tv.client.models.Schedule
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Resolves a schedule definition to the concrete occurrence it has right now.
 *
 * A weekly schedule recurs on each of its configured days,
 * while a by-date schedule remains active only during its configured start/end range.
 */
object ScheduleTimePolicy {
    /** Whether the schedule has an occurrence covering [currentTime]. */
    fun isActive(
        schedule: Schedule,
        currentTime: LocalDateTime = LocalDateTime.now(),
    ): Boolean {
        return activeOccurrence(schedule, currentTime) != null
    }

    /** Returns the occurrence covering [currentTime], if any. */
    fun activeOccurrence(
        schedule: Schedule,
        currentTime: LocalDateTime = LocalDateTime.now(),
    ): ScheduleOccurrence? {
        // An unknown scheduleType value maps to null and yields no occurrence.
        return when (ScheduleType.values().firstOrNull { it.value == schedule.scheduleType }) {
            ScheduleType.Daily,
            ScheduleType.Weekly -> {
                val today = currentTime.toLocalDate()
                // Yesterday's occurrence is checked too, because an overnight window like
                // 22:00–06:00 started yesterday can still cover 03:00 today.
                occurrenceStartingOn(schedule, today)
                    ?.takeIf { it.contains(currentTime) }
                    ?: occurrenceStartingOn(schedule, today.minusDays(1))
                        ?.takeIf { it.contains(currentTime) }
            }
            ScheduleType.ByDate -> {
                byDateOccurrence(schedule)
                    ?.takeIf { it.contains(currentTime) }
            }
            null -> null
        }
    }

    /**
     * Resolves the occurrence for one start date. Weekday validation is derived from the
     * concrete date, so Monday and Tuesday non-overnight occurrences are distinct.
     */
    internal fun occurrenceStartingOn(
        schedule: Schedule,
        date: LocalDate,
    ): ScheduleOccurrence? {
        when (ScheduleType.values().firstOrNull { it.value == schedule.scheduleType }) {
            ScheduleType.Daily -> Unit
            // Weekly schedules only start on listed days; an overnight tail still counts after
            // midnight.
            ScheduleType.Weekly -> if (toScheduleDay(date) !in schedule.daysOfWeek) {
                return null
            }
            else -> return null
        }

        // All-day spans midnight to the following midnight, for example Monday 00:00 up to Tuesday
        // 00:00.
        if (schedule.allDay) {
            return ScheduleOccurrence(
                scheduleId = schedule.id,
                startsAt = date.atStartOfDay(),
                endsAt = date.plusDays(1).atStartOfDay(),
            )
        }

        // An unparseable or missing time means no occurrence rather than a guessed window.
        val startTime = parseTime(schedule.startTime) ?: return null
        val endTime = parseTime(schedule.endTime) ?: return null
        if (startTime == endTime) {
            // Identical start and end times are treated as a full day.
            return ScheduleOccurrence(
                scheduleId = schedule.id,
                startsAt = date.atStartOfDay(),
                endsAt = date.plusDays(1).atStartOfDay(),
            )
        }
        // An end time earlier than the start time rolls the end onto the next day, so 22:00–06:00
        // on Monday ends Tuesday 06:00.
        val endDate = if (endTime.isBefore(startTime)) date.plusDays(1) else date

        return ScheduleOccurrence(
            scheduleId = schedule.id,
            startsAt = LocalDateTime.of(date, startTime),
            endsAt = LocalDateTime.of(endDate, endTime),
        )
    }

    /**
     * Half-open range: the start instant is included and the end instant is excluded.
     */
    private fun ScheduleOccurrence.contains(currentTime: LocalDateTime): Boolean {
        return !currentTime.isBefore(startsAt) && currentTime.isBefore(endsAt)
    }

    private fun byDateOccurrence(schedule: Schedule): ScheduleOccurrence? {
        val startDate = parseDate(schedule.startDate) ?: return null
        // A missing end date makes the range a single day.
        val endDate = parseDate(schedule.endDate) ?: startDate
        return if (schedule.allDay) {
            ScheduleOccurrence(
                scheduleId = schedule.id,
                startsAt = startDate.atStartOfDay(),
                endsAt = endDate.plusDays(1).atStartOfDay(),
            )
        } else {
            val startTime = parseTime(schedule.startTime) ?: return null
            val endTime = parseTime(schedule.endTime) ?: return null
            // Times apply only to the first and last dates, forming one continuous span rather
            // than a daily window.
            ScheduleOccurrence(
                scheduleId = schedule.id,
                startsAt = LocalDateTime.of(startDate, startTime),
                endsAt = LocalDateTime.of(endDate, endTime),
            )
        }
    }

    private fun parseTime(value: String?): LocalTime? {
        return value?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
    }

    private fun parseDate(value: String?): LocalDate? {
        if (value.isNullOrBlank()) return null
        // Accepts a full date-time first, then falls back to a plain date.
        return runCatching {
            LocalDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME).toLocalDate()
        }.recoverCatching {
            LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
        }.getOrNull()
    }

    /** Converts the ISO day of week (Monday = 1) to an ordering where Sunday = 0. */
    private fun toScheduleDay(date: LocalDate): Int = date.dayOfWeek.value % 7
}
