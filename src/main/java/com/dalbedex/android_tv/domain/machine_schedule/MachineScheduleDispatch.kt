package com.dalbedex.android_tv.domain.machine_schedule

import java.time.Instant

/**
 * Actions authorized to execute for one persisted schedule revision at one due instant.
 */
data class MachineScheduleDispatch(
    val revision: String,
    val dueAt: Instant,
    val entries: List<MachineScheduleEntry>,
)
