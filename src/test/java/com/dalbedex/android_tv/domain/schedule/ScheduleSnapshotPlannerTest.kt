/*
 * Checks ScheduleSnapshotPlanner.create, which sets the server's schedule list against the stored
 * one. The server list decides the result, and the plan reports which ids were added, replaced,
 * removed and repeated.
 */
package com.dalbedex.android_tv.domain.schedule

import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.DAILY
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.schedule
import org.junit.Assert.assertEquals
import org.junit.Test

/** The server's schedule list against the stored one. */
class ScheduleSnapshotPlannerTest {

    @Test
    fun serverListWinsWithTheLastCopyOfARepeatedId() {
        val local = listOf(1, 2).map { schedule(DAILY, "09:00", "10:00", id = it) }
        val firstThree = schedule(DAILY, "09:00", "10:00", id = 3)
        val lastThree = schedule(DAILY, "11:00", "12:00", id = 3)
        val server = listOf(firstThree, schedule(DAILY, "09:00", "10:00", id = 2), lastThree)

        val plan = ScheduleSnapshotPlanner.create(local, server)

        // Id 3 appears twice: it keeps the position of its first copy but takes the content of its
        // last (11:00).
        assertEquals(listOf(3, 2), plan.schedules.map { it.id })
        assertEquals("11:00", plan.schedules[0].startTime)
        assertEquals(setOf(3), plan.addedIds)
        // Id 2 is in both lists, so it counts as replaced even though its times are unchanged.
        assertEquals(setOf(2), plan.replacedIds)
        // Id 1 exists only locally and is removed.
        assertEquals(setOf(1), plan.removedIds)
        assertEquals(setOf(3), plan.duplicateIds)
    }
}
