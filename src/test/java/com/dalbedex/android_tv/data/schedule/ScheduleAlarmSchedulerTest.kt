/*
 * Checks that ScheduleAlarmScheduler.rescheduleAll reads the stored schedules and arms, through
 * AlarmManager, a start and a stop alarm for each schedule with an occurrence still ahead. It also
 * checks that rescheduling after the store is rewritten takes away the alarms of schedules no
 * longer stored. Expected times are worked out from the current date, so the test holds on any
 * day. armed() reads the shadow alarm list back as "id event" keys.
 */
package com.dalbedex.android_tv.data.schedule

import android.app.AlarmManager
import android.content.Context
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.BY_DATE
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.DAILY
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.WEEKLY
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.schedule
import com.dalbedex.android_tv.host.AppTest
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** The start and stop alarms armed for each kind of stored schedule. */
class ScheduleAlarmSchedulerTest : AppTest() {

    @Test
    fun eachKindArmsItsNextStartAndStopAndEndedOnesNone() {
        val today = LocalDate.now()
        val tomorrow = today.plusDays(1)
        // Ids 1 to 3 start at their first day's start time and stop at their end time; 2's
        // 22:00–06:00 runs past midnight, and 3 spans two dates. Id 4, all-day to today+4, stops
        // at the start of today+5. Id 5 ended two days ago and gets none.
        val schedules = listOf(
            schedule(DAILY, "09:00:00", "17:00:00", id = 1),
            schedule(WEEKLY, "22:00", "06:00", id = 2).apply { setDay(tomorrow) },
            schedule(BY_DATE, "10:00", "11:00", startDate = "${today.plusDays(2)}T00:00:00", endDate = "${today.plusDays(3)}T00:00:00", id = 3),
            schedule(BY_DATE, null, null, allDay = true, startDate = "${today.plusDays(2)}", endDate = "${today.plusDays(4)}", id = 4),
            schedule(BY_DATE, "10:00", "11:00", startDate = "${today.minusDays(3)}", endDate = "${today.minusDays(2)}", id = 5),
        )
        // The scheduler reads from the store, so the list is written there before rescheduling.
        UnitOfWork().schedulesRepository.reWriteAll(schedules)
        ScheduleAlarmScheduler.rescheduleAll(host.app)

        assertEquals(
            mapOf(
                "1 Start" to next(LocalTime.of(9, 0)), "1 Stop" to next(LocalTime.of(17, 0)),
                "2 Start" to tomorrow.atTime(22, 0), "2 Stop" to tomorrow.plusDays(1).atTime(6, 0),
                "3 Start" to today.plusDays(2).atTime(10, 0), "3 Stop" to today.plusDays(3).atTime(11, 0),
                "4 Start" to today.plusDays(2).atStartOfDay(), "4 Stop" to today.plusDays(5).atStartOfDay(),
            ),
            armed(),
        )

        // Rescheduling after a schedule was removed takes its alarms away.
        UnitOfWork().schedulesRepository.reWriteAll(schedules.filter { it.id == 3 })
        ScheduleAlarmScheduler.rescheduleAll(host.app)
        // Only the keys are compared here, since schedule 3's times were already checked above.
        assertEquals(setOf("3 Start", "3 Stop"), armed().keys)
    }

    private fun Schedule.setDay(date: LocalDate) {
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so % 7 turns Sunday into 0; for
        // example a Sunday tomorrow sets sunday.
        when (date.dayOfWeek.value % 7) {
            0 -> sunday = true; 1 -> monday = true; 2 -> tuesday = true; 3 -> wednesday = true
            4 -> thursday = true; 5 -> friday = true; else -> saturday = true
        }
    }

    /**
     * A daily time's next start: today if that time is still ahead, otherwise tomorrow; 09:00
     * checked at 10:00 gives tomorrow at 09:00.
     */
    private fun next(time: LocalTime): LocalDateTime =
        LocalDate.now().atTime(time).let { if (it.isAfter(LocalDateTime.now())) it else it.plusDays(1) }

    /** "scheduleId event" to the local time of each schedule alarm armed. */
    private fun armed(): Map<String, LocalDateTime> {
        val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Trigger times are epoch milliseconds, turned into local date-times in the system zone so
        // they match the LocalDateTime values expected.
        return alarms.mapNotNull { alarm ->
            val intent = alarm.operation?.let { shadowOf(it).savedIntent }
            // Only alarms whose PendingIntent targets ScheduleAlarmReceiver count; other alarms
            // the app arms are skipped.
            if (intent?.component?.className != ScheduleAlarmReceiver::class.java.name) return@mapNotNull null
            // The schedule id comes from the Gson-encoded "scheduleJson" extra, and the event name
            // from the "event" extra.
            val id = Gson().fromJson(intent.getStringExtra("scheduleJson"), Schedule::class.java).id
            "$id ${intent.getStringExtra("event")}" to
                LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(alarm.triggerAtMs), ZoneId.systemDefault())
        }.toMap()
    }
}
