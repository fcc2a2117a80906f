package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.enumerations.StartOptions
import com.dalbedex.android_tv.client.models.machineModel.Machine

/**
 * One screen of a machine as exchanged through Gson; unlike the other fields, isPrimary defaults
 * to true and startOptions to StartOptions.Default when the data class is built without them,
 * while every other field is nullable and defaults to null. Bounds are kept as strings, not
 * numbers.
 */
data class Monitor(

    /**
     * Value of MonitorHandler
     */
    @SerializedName("MonitorHandler")
    val handler: String? = null,

    /**
     * Value of MonitorTitle
     */
    @SerializedName("MonitorTitle")
    val title: String? = null,

    /**
     * Value of IdAssignedPlaylist
     */
    @SerializedName("IdAssignedPlaylist")
    val assignedPlaylistId: Int? = null,

    /**
     * Value of MachinePhysicalAddress
     */
    @SerializedName("MachinePhysicalAddress")
    val machinePhysicalAddress: String? = null,

    /**
     * Value of IsPrimary
     */
    @SerializedName("IsPrimary")
    val isPrimary: Boolean = true,

    /**
     * Value of StartOptions
     */
    @SerializedName("StartOptions")
    val startOptions: StartOptions = StartOptions.Default,

    /**
     * Value of ScreenUniqueId
     */
    @SerializedName("ScreenUniqueId")
    val screenId: String? = null,

    /**
     * Value of DuplicatedDeviceId
     */
    @SerializedName("DuplicatedDeviceId")
    val duplicatedDeviceId: String? = null,

    /**
     * Value of DesktopVersion
     */
    @SerializedName("DesktopVersion")
    val version: String? = null,

    /**
     * Value of BoundX
     */
    @SerializedName("BoundX")
    val boundX: String? = null,

    /**
     * Value of BoundY
     */
    @SerializedName("BoundY")
    val boundY: String? = null,

    /**
     * Value of AssignedPlaylist
     */
    @SerializedName("AssignedPlaylist")
    val assignedPlaylist: Playlist? = null,

    /**
     * Value of Machine
     */
    @SerializedName("Machine")
    val machine: Machine? = null,

    /**
     * Value of MonitorTags
     */
    @SerializedName("MonitorTags")
    val tags: Iterable<MonitorTag>? = null

) {
}
