package com.dalbedex.android_tv.client.models

/**
 * Represents a Model for "StartPlaylistOnMonitor", a server command
 */
data class StartPlaylistOnMonitorModel(
    val MachinePhysicalAddress: String, val MonitorHandler: String,
    val IdPlaylist: Int?, val ShouldWaitUntilAssigned: Boolean = true
)
