package com.dalbedex.android_tv.domain.schedule

import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.DAILY
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.WEEKLY
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.at
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.schedule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The next start and stop alarms of a weekly schedule (2024-01-01 is a Monday). */
class WeeklyScheduleAlarmPolicyTest {

    @Test
    fun nextStartAndStopAreEachTheEarliestAfterNow() {
        // At exactly 09:00 Monday, that start is not after now, so the next start is Wednesday's.
        val mondayAndWednesday = schedule(WEEKLY, "09:00", "17:00").apply { monday = true; wednesday = true }
        // Inside Monday's occurrence: it stops today, the next start is Wednesday.
        assertEquals(
            WeeklyScheduleTriggerTimes(at("2024-01-03T09:00"), at("2024-01-01T17:00")),
            WeeklyScheduleAlarmPolicy.nextTriggers(mondayAndWednesday, at("2024-01-01T09:00")),
        )
        // From Sunday, Monday's start and stop are both still ahead.
        assertEquals(
            WeeklyScheduleTriggerTimes(at("2024-01-01T09:00"), at("2024-01-01T17:00")),
            WeeklyScheduleAlarmPolicy.nextTriggers(mondayAndWednesday, at("2023-12-31T10:00")),
        )
        // Sunday night's occurrence still runs on Monday morning: it stops then, and starts again next Sunday.
        val sundayNights = schedule(WEEKLY, "22:00", "06:00").apply { sunday = true }
        assertEquals(
            WeeklyScheduleTriggerTimes(at("2024-01-07T22:00"), at("2024-01-01T06:00")),
            WeeklyScheduleAlarmPolicy.nextTriggers(sundayNights, at("2024-01-01T03:00")),
        )
    }

    @Test
    fun onlyWeeklySchedulesWithDaysGetTriggers() {
        val now = at("2024-01-01T12:00")
        // Daily schedules get no weekly triggers.
        assertNull(WeeklyScheduleAlarmPolicy.nextTriggers(schedule(DAILY, "09:00", "17:00"), now))
        // A weekly schedule with no day checked never triggers.
        assertNull(WeeklyScheduleAlarmPolicy.nextTriggers(schedule(WEEKLY, "09:00", "17:00"), now))
    }
}
