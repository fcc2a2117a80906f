/*
 * Checks MachineSchedulePolicy's pure functions. entries turns the legacy, daily and weekly forms
 * of MachineSchedule into MachineScheduleEntry values, and throws IllegalArgumentException for
 * incomplete or out-of-range ones. nextBatch, nextOccurrence and dueEntries find the next
 * instant's entries, one entry's next instant, and the collapsed set of entries missed in a
 * window. The companion helpers are also used by MachineScheduleEngineTest.
 */
package com.dalbedex.android_tv.domain.machine_schedule

import com.dalbedex.android_tv.client.models.MachineDailySchedule
import com.dalbedex.android_tv.client.models.MachineSchedule
import com.dalbedex.android_tv.client.models.MachineScheduleAction
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction.DISPLAY_OFF
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction.DISPLAY_ON
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction.RESTART
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction.RESTART_APP
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction.SHUTDOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.Instant
import java.time.ZoneOffset

/** The three forms of the machine schedule, their next batch and how missed actions collapse (2024-01-01 is a Monday). */
class MachineSchedulePolicyTest {

    @Test
    fun legacyFormRestartWinsOverShutdownAndDisplaysComeInPairs() {
        // In the legacy form one shutdown time serves both restart and shutdown; with both
        // enabled, only restart is produced. Display on and off are produced together from their
        // own times.
        val legacy = MachineSchedule(
            hourShutDown = 3, minutesShutDown = 30, enableRestart = true, enableShutdown = true,
            enableDisplaysOnAndOff = true, hourDisplaysOn = 7, minutesDisplaysOn = 0, hourDisplaysOff = 22, minutesDisplaysOff = 15,
        )
        assertEquals(
            listOf(daily(RESTART, 3, 30), daily(DISPLAY_ON, 7, 0), daily(DISPLAY_OFF, 22, 15)),
            MachineSchedulePolicy.entries(legacy),
        )
        // Here the first two positional arguments act as the legacy hour and minute, giving a
        // single shutdown at 03:30.
        assertEquals(listOf(daily(SHUTDOWN, 3, 30)), MachineSchedulePolicy.entries(MachineSchedule(3, 30, enableShutdown = true)))
        // Restart enabled with only the newer restart time set, and no form type, is rejected.
        assertThrows(IllegalArgumentException::class.java) {
            MachineSchedulePolicy.entries(MachineSchedule(enableRestart = true, restartTimeHour = 1, restartTimeMinute = 0))
        }
    }

    @Test
    fun dailyAndWeeklyFormsMapEachActionAndRejectIncompleteOnes() {
        val dailyForm = MachineSchedule(
            scheduleType = 0, restartAppTimeHour = 4, restartAppTimeMinute = 15,
            displaysOffTimeHour = 22, displaysOffTimeMinute = 0, shutdownTimeHour = 23, shutdownTimeMinute = 5,
        )
        // The daily form yields an entry only for actions with both hour and minute set, here
        // restart app, display off and shutdown.
        assertEquals(
            listOf(daily(RESTART_APP, 4, 15), daily(DISPLAY_OFF, 22, 0), daily(SHUTDOWN, 23, 5)),
            MachineSchedulePolicy.entries(dailyForm),
        )
        // Each MachineDailySchedule gives a day and actions (code, hour, minute). As expected
        // below, code 1 maps to SHUTDOWN and code 3 to DISPLAY_ON, and day 0's entry comes first
        // though it is given second.
        val weeklyForm = weekly(MachineDailySchedule(6, listOf(MachineScheduleAction(1, 23, 0))), MachineDailySchedule(0, listOf(MachineScheduleAction(3, 8, 0))))
        assertEquals(
            listOf(MachineScheduleEntry(0, DISPLAY_ON, 8, 0), MachineScheduleEntry(6, SHUTDOWN, 23, 0)),
            MachineSchedulePolicy.entries(weeklyForm),
        )
        // Rejected cases: a daily-form restart hour without a minute, day 7, action code 9, hour
        // 24, and scheduleType 2.
        for (bad in listOf(
            MachineSchedule(scheduleType = 0, restartTimeHour = 1),
            weekly(MachineDailySchedule(7, listOf(MachineScheduleAction(0, 1, 0)))),
            weekly(MachineDailySchedule(1, listOf(MachineScheduleAction(9, 1, 0)))),
            weekly(MachineDailySchedule(1, listOf(MachineScheduleAction(0, 24, 0)))),
            MachineSchedule(scheduleType = 2),
        )) {
            assertThrows(bad.toString(), IllegalArgumentException::class.java) { MachineSchedulePolicy.entries(bad) }
        }
    }

    @Test
    fun nextBatchHoldsEveryActionOfTheNextInstantInExecutionOrder() {
        // The last entry is a weekly shutdown on day 0 at 01:00; the others are daily.
        val entries = listOf(daily(RESTART, 3, 0), daily(DISPLAY_OFF, 3, 0), daily(DISPLAY_ON, 7, 0), MachineScheduleEntry(0, SHUTDOWN, 1, 0))
        // From 02:00 the next instant is 03:00, and its batch lists display off before restart
        // although they were given the other way round.
        assertEquals(
            MachineScheduleBatch(utc("2024-01-01T03:00:00Z"), listOf(daily(DISPLAY_OFF, 3, 0), daily(RESTART, 3, 0))),
            MachineSchedulePolicy.nextBatch(entries, utc("2024-01-01T02:00:00Z"), ZoneOffset.UTC),
        )
        // From exactly 03:00 the next batch is 07:00, so the start instant itself is not included.
        assertEquals(utc("2024-01-01T07:00:00Z"), MachineSchedulePolicy.nextBatch(entries, utc("2024-01-01T03:00:00Z"), ZoneOffset.UTC)?.time)
        // Sunday's shutdown is six days ahead on a Monday night; the zone decides the wall-clock hour.
        assertEquals(utc("2024-01-07T01:00:00Z"), MachineSchedulePolicy.nextOccurrence(entries[3], utc("2024-01-01T08:00:00Z"), ZoneOffset.UTC))
        // In a +2 zone, 03:00 on the wall clock is 01:00 UTC.
        assertEquals(utc("2024-01-01T01:00:00Z"), MachineSchedulePolicy.nextBatch(listOf(daily(RESTART, 3, 0)), utc("2024-01-01T00:00:00Z"), ZoneOffset.ofHours(2))?.time)
    }

    @Test
    fun missedActionsCollapseToTheLatestOfEachGroup() {
        // From 22:00 to 07:00 next morning, display off (22:00, start included) and display on
        // (06:00) both fall in; restart and restart app each fall in once.
        val entries = listOf(daily(DISPLAY_OFF, 22, 0), daily(RESTART, 3, 0), daily(DISPLAY_ON, 6, 0), daily(RESTART_APP, 6, 0))
        // Display off and on share one group, so only the later (on) is run; each other action runs once.
        assertEquals(
            listOf(daily(DISPLAY_ON, 6, 0), daily(RESTART, 3, 0), daily(RESTART_APP, 6, 0)),
            MachineSchedulePolicy.dueEntries(entries, utc("2024-01-01T22:00:00Z"), utc("2024-01-02T07:00:00Z"), ZoneOffset.UTC),
        )
        // A window whose two ends are equal covers that single instant: only the 06:00 entries are
        // due.
        assertEquals(
            listOf(daily(DISPLAY_ON, 6, 0), daily(RESTART_APP, 6, 0)),
            MachineSchedulePolicy.dueEntries(entries, utc("2024-01-02T06:00:00Z"), utc("2024-01-02T06:00:00Z"), ZoneOffset.UTC),
        )
        // A window that ends before it starts yields no entries.
        assertEquals(emptyList<MachineScheduleEntry>(), MachineSchedulePolicy.dueEntries(entries, utc("2024-01-02T07:00:00Z"), utc("2024-01-02T06:00:00Z"), ZoneOffset.UTC))
    }

    companion object {
        /**
         * A null day marks an entry that repeats every day.
         */
        fun daily(action: MachineScheduledAction, hour: Int, minute: Int) = MachineScheduleEntry(null, action, hour, minute)
        /**
         * scheduleType 1 selects the weekly form, read from machineDailySchedules.
         */
        fun weekly(vararg days: MachineDailySchedule) = MachineSchedule(scheduleType = 1, machineDailySchedules = days.toList())
        fun utc(text: String): Instant = Instant.parse(text)
    }
}
