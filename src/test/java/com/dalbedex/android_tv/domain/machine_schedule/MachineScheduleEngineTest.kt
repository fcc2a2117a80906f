/*
 * Runs MachineScheduleEngine against in-memory fakes. The store keeps the last saved state, the
 * alarm holds one armed revision and instant, the clock and zone read fields the tests change, and
 * revisions are handed out as r1, r2 and so on. Between calls the tests move now or the zone, then
 * check what replace, claim and restore return and what alarm is left armed.
 */
package com.dalbedex.android_tv.domain.machine_schedule

import com.dalbedex.android_tv.client.models.MachineSchedule
import com.dalbedex.android_tv.domain.machine_schedule.MachineSchedulePolicyTest.Companion.daily
import com.dalbedex.android_tv.domain.machine_schedule.MachineSchedulePolicyTest.Companion.utc
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction.DISPLAY_OFF
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction.DISPLAY_ON
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction.RESTART
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/** Replacing, restoring and claiming the machine schedule's alarms (2024-01-01 is a Monday; the zone is UTC). */
class MachineScheduleEngineTest {
    private var now = utc("2024-01-01T02:00:00Z")
    private var zone: ZoneId = ZoneOffset.UTC
    private var revisions = 0
    private var saved: MachineScheduleState? = null
    /**
     * null means no alarm is armed; each arm call overwrites the previous one, so only the latest
     * remains.
     */
    private var armed: Pair<String, Instant>? = null

    private val engine = MachineScheduleEngine(
        store = object : MachineScheduleStore {
            override fun load() = saved
            override fun save(state: MachineScheduleState) { saved = state }
        },
        alarm = object : MachineScheduleAlarm {
            override fun arm(revision: String, at: Instant) { armed = revision to at }
            override fun cancel() { armed = null }
        },
        clock = object : Clock() {
            override fun instant(): Instant = now
            override fun getZone(): ZoneId = this@MachineScheduleEngineTest.zone
            // Returns the same clock, so the zone always comes from the zone field.
            override fun withZone(zone: ZoneId?): Clock = this
        },
        zone = { zone },
        newRevision = { "r${++revisions}" },
    )

    // Restart and display off at 03:00, display on at 04:00.
    private val schedule = MachineSchedule(
        scheduleType = 0, restartTimeHour = 3, restartTimeMinute = 0,
        displaysOffTimeHour = 3, displaysOffTimeMinute = 0, displaysOnTimeHour = 4, displaysOnTimeMinute = 0,
    )

    @Test
    fun aBatchIsClaimedOnceAtItsTimeAndTheNextOneIsArmed() {
        engine.replace(schedule)
        // replace hands out revision r1 and arms the first batch after 02:00, which is at 03:00.
        assertEquals("r1" to utc("2024-01-01T03:00:00Z"), armed)
        val due = utc("2024-01-01T03:00:00Z").toEpochMilli()

        now = utc("2024-01-01T02:59:00Z")
        // A claim before the batch's time returns nothing and leaves the armed alarm unchanged.
        assertNull("early", engine.claim("r1", due))
        assertEquals("r1" to utc("2024-01-01T03:00:00Z"), armed)

        now = utc("2024-01-01T03:00:00Z")
        // A claim for any revision other than the armed one returns nothing.
        assertNull("other revision", engine.claim("r0", due))
        // The 03:00 batch comes with display off before restart. Claiming it moves the alarm to
        // 04:00 under the same revision.
        assertEquals(listOf(daily(DISPLAY_OFF, 3, 0), daily(RESTART, 3, 0)), engine.claim("r1", due)?.entries)
        assertEquals("r1" to utc("2024-01-01T04:00:00Z"), armed)
        // The same batch cannot be claimed a second time.
        assertNull("claimed twice", engine.claim("r1", due))

        // An empty schedule arms nothing, and the alarm already armed no longer claims anything.
        engine.replace(MachineSchedule())
        // A schedule with no actions cancels the alarm instead of arming one.
        assertNull(armed)
        now = utc("2024-01-01T04:00:00Z")
        // r1 is stale once replace has run again, so its late claim returns nothing.
        assertNull(engine.claim("r1", utc("2024-01-01T04:00:00Z").toEpochMilli()))
    }

    @Test
    fun afterADowntimeTheMissedBatchIsDeliveredOnceAndCollapsed() {
        engine.replace(schedule)
        // The device was off from 02:00 until 05:00: 03:00 and 04:00 went by.
        now = utc("2024-01-01T05:00:00Z")
        // restore at 05:00 arms the next day's 03:00 batch and keeps revision r1.
        engine.restore()
        assertEquals("r1" to utc("2024-01-02T03:00:00Z"), armed)
        val missed = utc("2024-01-01T03:00:00Z").toEpochMilli()
        // Claiming the missed 03:00 returns what 03:00 and 04:00 left undone, collapsed: display
        // on at 04:00 wins over display off at 03:00, and restart runs once.
        assertEquals(listOf(daily(DISPLAY_ON, 4, 0), daily(RESTART, 3, 0)), engine.claim("r1", missed)?.entries)
        assertNull(engine.claim("r1", missed))
    }

    @Test
    fun aChangedZoneRecalculatesUnderANewRevision() {
        engine.replace(schedule)
        zone = ZoneOffset.ofHours(-2)
        now = utc("2024-01-01T03:00:00Z")
        // At UTC-2, 03:00 local is 05:00 UTC, so the old 03:00 UTC due time claims nothing and the
        // engine re-arms under a new revision, r2.
        assertNull(engine.claim("r1", utc("2024-01-01T03:00:00Z").toEpochMilli()))
        assertEquals("r2" to utc("2024-01-01T05:00:00Z"), armed)
    }
}
