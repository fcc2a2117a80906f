/*
 * Checks ScheduleTimePolicy.activeOccurrence and isActive for daily, weekly and by-date schedules.
 * It covers windows running past midnight, all-day and equal start and end times, and schedules
 * whose times, dates, days or type cannot be used. The companion holds the type codes 1 to 3 and
 * the schedule builder that other test classes import, so changing them changes those tests.
 */
package com.dalbedex.android_tv.domain.schedule

import com.dalbedex.android_tv.client.models.Schedule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

/** Which occurrence a schedule has at a given time (2024-01-01 is a Monday). */
class ScheduleTimePolicyTest {

    @Test
    fun dailyAndWeeklyWindowsAreHalfOpenAndRunPastMidnight() {
        val daily = schedule(DAILY, "09:00:00", "17:00:00")
        // The start time counts as active and the end time does not: 09:00 is in, 17:00 is out.
        assertTrue(ScheduleTimePolicy.isActive(daily, at("2024-01-01T09:00")))
        assertTrue(ScheduleTimePolicy.isActive(daily, at("2024-01-01T16:59:59")))
        assertFalse(ScheduleTimePolicy.isActive(daily, at("2024-01-01T17:00")))
        assertFalse(ScheduleTimePolicy.isActive(daily, at("2024-01-01T08:59")))

        val overnight = schedule(DAILY, "22:00", "06:00")
        // At 03:00 on the second day, the occurrence is the one that started at 22:00 the evening
        // before.
        assertEquals(
            ScheduleOccurrence(1, at("2024-01-01T22:00"), at("2024-01-02T06:00")),
            ScheduleTimePolicy.activeOccurrence(overnight, at("2024-01-02T03:00")),
        )
        assertFalse(ScheduleTimePolicy.isActive(overnight, at("2024-01-02T06:00")))
        // At noon, between occurrences, nothing is active.
        assertFalse(ScheduleTimePolicy.isActive(overnight, at("2024-01-02T12:00")))

        // Monday only: its night runs on into Tuesday morning, Tuesday itself starts nothing.
        val mondayNights = schedule(WEEKLY, "22:00", "06:00").apply { monday = true }
        // With only Monday flagged, Monday 23:00 and Tuesday 03:00 are active; Tuesday 23:00 is
        // not, since Tuesday starts no occurrence.
        assertTrue(ScheduleTimePolicy.isActive(mondayNights, at("2024-01-01T23:00")))
        assertTrue(ScheduleTimePolicy.isActive(mondayNights, at("2024-01-02T03:00")))
        assertFalse(ScheduleTimePolicy.isActive(mondayNights, at("2024-01-02T23:00")))
        val sundays = schedule(WEEKLY, "10:00", "11:00").apply { sunday = true }
        // The day before the Monday is a Sunday, so 10:30 is active then but not on the Monday.
        assertTrue(ScheduleTimePolicy.isActive(sundays, at("2023-12-31T10:30")))
        assertFalse(ScheduleTimePolicy.isActive(sundays, at("2024-01-01T10:30")))
    }

    @Test
    fun allDayAndEqualTimesCoverTheWholeDay() {
        val wholeMonday = ScheduleOccurrence(1, at("2024-01-01T00:00"), at("2024-01-02T00:00"))
        // An all-day occurrence runs from midnight to the next midnight, so 23:59:59 is still
        // inside.
        assertEquals(wholeMonday, ScheduleTimePolicy.activeOccurrence(schedule(DAILY, null, null, allDay = true), at("2024-01-01T23:59:59")))
        // Equal start and end times give the whole day rather than an empty window.
        assertEquals(wholeMonday, ScheduleTimePolicy.activeOccurrence(schedule(DAILY, "08:00", "08:00"), at("2024-01-01T00:00")))
        val mondays = schedule(WEEKLY, null, null, allDay = true).apply { monday = true }
        // A Monday all-day occurrence ends at Tuesday 00:00, which is excluded.
        assertFalse(ScheduleTimePolicy.isActive(mondays, at("2024-01-02T00:00")))
    }

    @Test
    fun byDateIsOneSpanFromTheFirstDateToTheLast() {
        // With dates and times, by-date is one span from 09:00 on the first date to 17:00 on the
        // last, so 03:00 on the middle day is active, unlike a daily schedule.
        val span = schedule(BY_DATE, "09:00", "17:00", startDate = "2024-01-01T00:00:00", endDate = "2024-01-03T00:00:00")
        assertTrue(ScheduleTimePolicy.isActive(span, at("2024-01-02T03:00")))
        assertFalse(ScheduleTimePolicy.isActive(span, at("2024-01-01T08:59")))
        assertFalse(ScheduleTimePolicy.isActive(span, at("2024-01-03T17:00")))

        // With no end date the span covers only the start date, and a date without a time of day
        // is accepted.
        val oneDay = schedule(BY_DATE, "09:00", "17:00", startDate = "2024-01-01")
        assertTrue(ScheduleTimePolicy.isActive(oneDay, at("2024-01-01T12:00")))
        assertFalse(ScheduleTimePolicy.isActive(oneDay, at("2024-01-02T12:00")))

        // All-day by-date runs through the whole last date; the following midnight is excluded.
        val allDays = schedule(BY_DATE, null, null, allDay = true, startDate = "2024-01-01", endDate = "2024-01-03")
        assertTrue(ScheduleTimePolicy.isActive(allDays, at("2024-01-03T23:59")))
        assertFalse(ScheduleTimePolicy.isActive(allDays, at("2024-01-04T00:00")))
    }

    @Test
    fun schedulesWithoutUsableTimesOrTypeHaveNoOccurrence() {
        val noon = at("2024-01-01T12:00")
        // Each case yields null: a missing start time, hour 25, type 0, by-date without dates, and
        // weekly with no day flagged.
        assertNull(ScheduleTimePolicy.activeOccurrence(schedule(DAILY, null, "17:00"), noon))
        assertNull(ScheduleTimePolicy.activeOccurrence(schedule(DAILY, "25:00", "17:00"), noon))
        assertNull(ScheduleTimePolicy.activeOccurrence(schedule(0, "09:00", "17:00"), noon))
        assertNull(ScheduleTimePolicy.activeOccurrence(schedule(BY_DATE, "09:00", "17:00"), noon))
        assertNull(ScheduleTimePolicy.activeOccurrence(schedule(WEEKLY, "09:00", "17:00"), noon))
    }

    companion object {
        const val DAILY = 1
        const val WEEKLY = 2
        const val BY_DATE = 3

        /**
         * Parses an ISO local date-time; seconds may be left out.
         */
        fun at(text: String): LocalDateTime = LocalDateTime.parse(text)

        /**
         * Sets only the fields passed and keeps Schedule's defaults for the rest; weekday flags
         * are set afterwards with apply.
         */
        fun schedule(
            type: Int,
            start: String?,
            end: String?,
            allDay: Boolean = false,
            startDate: String? = null,
            endDate: String? = null,
            id: Int = 1,
        ) = Schedule().apply {
            this.id = id
            scheduleType = type
            startTime = start
            endTime = end
            this.allDay = allDay
            this.startDate = startDate
            this.endDate = endDate
        }
    }
}
