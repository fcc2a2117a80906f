/*
 * Finds the nearest upcoming start and stop times of a weekly schedule relative to a given moment.
 * It asks ScheduleTimePolicy for the occurrence beginning on each of nine days, from yesterday
 * through a week ahead. It keeps the earliest start and the earliest end that are still after
 * currentTime. Non-weekly schedules, schedules with no days, or a missing start or stop yield
 * null.
 */
package com.dalbedex.android_tv.domain.schedule

import com.dalbedex.android_tv.client.enumerations.ScheduleType
import com.dalbedex.android_tv.client.models.Schedule

import java.time.LocalDate
import java.time.LocalDateTime

object WeeklyScheduleAlarmPolicy {
    fun nextTriggers(
        schedule: Schedule,
        currentTime: LocalDateTime = LocalDateTime.now(),
    ): WeeklyScheduleTriggerTimes? {
        if (schedule.scheduleType != ScheduleType.Weekly.value || schedule.daysOfWeek.isEmpty()) return null
        var nextStart: LocalDateTime? = null
        var nextStop: LocalDateTime? = null
        val today = currentTime.toLocalDate()

        // Starting at yesterday catches an occurrence already running that ends after currentTime,
        // so nextStop can come before nextStart.
        for (offset in -1L..7L) {
            val occurrence = ScheduleTimePolicy.occurrenceStartingOn(
                schedule = schedule,
                date = today.plusDays(offset),
            ) ?: continue

            if (occurrence.startsAt.isAfter(currentTime) && (nextStart == null || occurrence.startsAt.isBefore(nextStart))) {
                nextStart = occurrence.startsAt
            }
            if (occurrence.endsAt.isAfter(currentTime) && (nextStop == null || occurrence.endsAt.isBefore(nextStop))) {
                nextStop = occurrence.endsAt
            }
        }

        return WeeklyScheduleTriggerTimes(
            nextStart = nextStart ?: return null,
            nextStop = nextStop ?: return null,
        )
    }
}
