/*
 * Describes one machine record as Gson-mapped fields, pairing identity and network details with
 * display settings and an optional list of monitors.
 */
package com.dalbedex.android_tv.client.models.machineModel

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.models.Monitor

/**
 * When no value is supplied, the boolean flags default to true, the integer modes and snapshot
 * interval default to 0, and the remaining fields, including category and monitors, default to
 * null.
 */
data class Machine(
    @SerializedName("PhysicalAddress")
    val physicalAddress: String? = null,
    @SerializedName("Title")
    val title: String? = null,
    @SerializedName("Version")
    val version: String? = null,
    @SerializedName("UserId")
    val userId: String? = null,
    @SerializedName("HostName")
    val hostName: String? = null,
    @SerializedName("IpAddress")
    val ipAddress: String? = null,
    @SerializedName("IsAndroid")
    val isAndroid: Boolean = true,
    @SerializedName("AndroidMode")
    val androidMode: Int = 0,
    @SerializedName("CategoryId")
    val categoryId: Int? = null,
    @SerializedName("ShowPrimaryScreen")
    val showPrimaryScreen: Boolean = true,
    @SerializedName("RotationMode")
    val rotationMode: Int = 0,
    @SerializedName("SnapshotInterval")
    val snapshotInterval: Int = 0,
    @SerializedName("Monitors")
    val monitors: List<Monitor>? = null,
    @SerializedName("PairingCode")
    val pairingCode: String? = null
)
