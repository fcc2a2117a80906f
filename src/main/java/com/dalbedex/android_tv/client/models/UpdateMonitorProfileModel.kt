/*
 * Mutable report of a monitor's handler, physical address and playlist assignment result.
 */
package com.dalbedex.android_tv.client.models

data class UpdateMonitorProfileModel (
    var monitorHandler: String?,
    var machinePhysicalAddress: String?,
    var playlistAssignedSuccessfully: Boolean,
)
