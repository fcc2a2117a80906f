/*
 * Holds one machine schedule with its revision, zone id, and optional pending times in
 * milliseconds, where the delivery time defaults to null.
 */
package com.dalbedex.android_tv.domain.machine_schedule

import com.dalbedex.android_tv.client.models.MachineSchedule

data class MachineScheduleState(
    val schedule: MachineSchedule,
    val revision: String,
    val zoneId: String,
    val pendingAtMillis: Long?,
    val pendingDeliveryAtMillis: Long? = null
)
