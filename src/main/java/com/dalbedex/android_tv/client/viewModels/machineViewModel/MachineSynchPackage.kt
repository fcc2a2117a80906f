/*
 * Sync payload for one machine, mapped by Gson from capitalized JSON keys, carrying its address,
 * last update stamp, active schedules and monitor profiles.
 */
package com.dalbedex.android_tv.client.viewModels.machineViewModel

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.Schedule

/**
 * Every field has a default, so this class can be built with no arguments.
 */
data class MachineSynchPackage(
    @SerializedName("MachinePhysicalAddress") val machinePhysicalAddress: String? = null,
    @SerializedName("LastUpdated") val lastUpdated: String? = null,
    @SerializedName("ActiveSchedules") val activeSchedules: List<Schedule> = emptyList(),
    @SerializedName("MonitorProfiles") val monitorProfiles: List<Monitor> = emptyList(),
)
