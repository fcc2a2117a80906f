package com.dalbedex.android_tv.client.models.clientModel

/**
 * Every field except the last two defaults to null when not supplied; VideoControllerInfo and
 * DrivesAvailableFreeSpace default to an empty string instead, so they are never null.
 */
data class ClientData(
    val ClientUpTime: String? = null,
    val CurrentTimeZone: String? = null,
    val HostName: String? = null,
    val IpAddress: String? = null,
    val PhysicalAddress: String? = null,
    val OsName: String? = null,
    val AvailableRaw: String? = null,
    val CpuUsage: String? = null,
    val BuildNumber: String? = null,
    val VideoControllerInfo: String = "",
    val DrivesAvailableFreeSpace: String = ""
)
