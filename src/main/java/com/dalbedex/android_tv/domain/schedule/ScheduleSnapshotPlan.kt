/*
 * Result of comparing local schedules against a server snapshot: a deduplicated server list plus
 * changed ids by kind.
 */
package com.dalbedex.android_tv.domain.schedule

import com.dalbedex.android_tv.client.models.Schedule

data class ScheduleSnapshotPlan(
    val schedules: List<Schedule>,
    val addedIds: Set<Int>,
    val replacedIds: Set<Int>,
    val removedIds: Set<Int>,
    val duplicateIds: Set<Int>,
)
