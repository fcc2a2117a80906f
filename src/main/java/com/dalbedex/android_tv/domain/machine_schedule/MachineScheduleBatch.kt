/*
 * Holds one instant together with the schedule entries grouped under it.
 */
package com.dalbedex.android_tv.domain.machine_schedule

import java.time.Instant

data class MachineScheduleBatch(
    val time: Instant,
    val entries: List<MachineScheduleEntry>,
)
