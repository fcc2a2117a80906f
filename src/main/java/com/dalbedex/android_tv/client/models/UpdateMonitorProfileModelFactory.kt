/*
 * Builds the profile update from MonitorManager's current monitor data and leaves both identifiers
 * null when there is none.
 */
package com.dalbedex.android_tv.client.models

import com.dalbedex.android_tv.client.services.singletones.monitorManager.MonitorManager

object UpdateMonitorProfileModelFactory {
    /**
     * Reports success by default, so callers pass false only for a failed assignment.
     */
    fun create(playlistAssignedSuccessfully: Boolean = true): UpdateMonitorProfileModel {
        val monitor = MonitorManager.getMonitorData()
        return UpdateMonitorProfileModel(
            monitorHandler = monitor?.handler,
            machinePhysicalAddress = monitor?.machinePhysicalAddress,
            playlistAssignedSuccessfully = playlistAssignedSuccessfully,
        )
    }
}
