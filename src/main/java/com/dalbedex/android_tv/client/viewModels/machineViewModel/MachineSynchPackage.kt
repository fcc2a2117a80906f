package com.dalbedex.android_tv.client.viewModels.machineViewModel

import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.Schedule

/**
 * Every field has a default, so an empty package has null address and timestamp and empty lists.
 */
data class MachineSynchPackage(
    val MachinePhysicalAddress: String? = null,
    val LastUpdated: String? = null,
    val ActiveSchedules: List<Schedule> = emptyList(),
    val MonitorProfiles: List<Monitor> = emptyList(),
)
