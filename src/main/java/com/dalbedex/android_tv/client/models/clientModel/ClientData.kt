/*
 * Holds one snapshot of a client host's status as Gson-mapped fields, binding each PascalCase JSON
 * key to a camelCase property.
 */
package com.dalbedex.android_tv.client.models.clientModel

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key leaves the text fields null, while the
 * video-controller and drive-space fields fall back to an empty string.
 */
data class ClientData(
    @SerializedName("ClientUpTime") val clientUpTime: String? = null,
    @SerializedName("CurrentTimeZone") val currentTimeZone: String? = null,
    @SerializedName("HostName") val hostName: String? = null,
    @SerializedName("IpAddress") val ipAddress: String? = null,
    @SerializedName("PhysicalAddress") val physicalAddress: String? = null,
    @SerializedName("OsName") val osName: String? = null,
    @SerializedName("AvailableRaw") val availableRaw: String? = null,
    @SerializedName("CpuUsage") val cpuUsage: String? = null,
    @SerializedName("BuildNumber") val buildNumber: String? = null,
    @SerializedName("VideoControllerInfo") val videoControllerInfo: String = "",
    @SerializedName("DrivesAvailableFreeSpace") val drivesAvailableFreeSpace: String = ""
)
