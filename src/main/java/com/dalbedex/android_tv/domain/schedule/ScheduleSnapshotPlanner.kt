/*
 * Compares locally stored schedules with a server snapshot and sorts ids into added, replaced or
 * removed. It also reports ids the server sent more than once.
 */
package com.dalbedex.android_tv.domain.schedule

import com.dalbedex.android_tv.client.models.Schedule

object ScheduleSnapshotPlanner {
    fun create(
        localSchedules: List<Schedule>,
        serverSchedules: List<Schedule>,
    ): ScheduleSnapshotPlan {
        val duplicateIds = serverSchedules
            .groupingBy { it.id }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        // associateBy keeps the last schedule for a repeated id at its first position: server ids
        // [3, 5, 3] give two entries, 3 then 5, with the later 3 winning.
        val schedules = serverSchedules.associateBy { it.id }.values.toList()
        // Insertion-ordered sets keep the differences below in server or local order.
        val localIds = localSchedules.mapTo(LinkedHashSet()) { it.id }
        val serverIds = schedules.mapTo(LinkedHashSet()) { it.id }
        return ScheduleSnapshotPlan(
            schedules = schedules,
            addedIds = serverIds - localIds,
            replacedIds = serverIds intersect localIds,
            removedIds = localIds - serverIds,
            duplicateIds = duplicateIds,
        )
    }
}
