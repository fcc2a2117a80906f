package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

data class MachineSchedule(
    @SerializedName("HourShutDown")
    val hourShutDown: Int = 0,
    @SerializedName("MinutesShutDown")
    val minutesShutDown: Int = 0,
    @SerializedName("HourDisplaysOff")
    val hourDisplaysOff: Int = 0,
    @SerializedName("MinutesDisplaysOff")
    val minutesDisplaysOff: Int = 0,
    @SerializedName("HourDisplaysOn")
    val hourDisplaysOn: Int = 0,
    @SerializedName("MinutesDisplaysOn")
    val minutesDisplaysOn: Int = 0,
    @SerializedName("EnableRestart")
    val enableRestart: Boolean = false,
    @SerializedName("EnableShutdown")
    val enableShutdown: Boolean = false,
    @SerializedName("EnableDisplaysOnAndOff")
    val enableDisplaysOnAndOff: Boolean = false,

    @SerializedName("ScheduleType")
    val scheduleType: Int? = null,
    @SerializedName("MachineDailySchedules")
    val machineDailySchedules: List<MachineDailySchedule>? = null,

    @SerializedName("RestartTimeHour")
    val restartTimeHour: Int? = null,
    @SerializedName("RestartTimeMinute")
    val restartTimeMinute: Int? = null,
    @SerializedName("ShutdownTimeHour")
    val shutdownTimeHour: Int? = null,
    @SerializedName("ShutdownTimeMinute")
    val shutdownTimeMinute: Int? = null,
    @SerializedName("RestartAppTimeHour")
    val restartAppTimeHour: Int? = null,
    @SerializedName("RestartAppTimeMinute")
    val restartAppTimeMinute: Int? = null,
    @SerializedName("DisplaysOffTimeHour")
    val displaysOffTimeHour: Int? = null,
    @SerializedName("DisplaysOffTimeMinute")
    val displaysOffTimeMinute: Int? = null,
    @SerializedName("DisplaysOnTimeHour")
    val displaysOnTimeHour: Int? = null,
    @SerializedName("DisplaysOnTimeMinute")
    val displaysOnTimeMinute: Int? = null
)
