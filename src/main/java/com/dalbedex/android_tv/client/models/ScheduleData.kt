package com.dalbedex.android_tv.client.models

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * JSON keys follow the SerializedName values, not the Kotlin property names. Hour and minute
 * fields come in pairs and default to null when that action is not scheduled.
 */
data class ScheduleData(
    @SerializedName("PhysicalAddress") val physicalAddress: String,
    @SerializedName("ScheduleType") val scheduleType: Int,
    @SerializedName("MachineDailySchedules") val machineDailySchedules: List<MachineDailySchedule> = emptyList(),
    @SerializedName("RestartTimeHour") val restartTimeHour: Int? = null,
    @SerializedName("RestartTimeMinute") val restartTimeMinute: Int? = null,
    @SerializedName("ShutdownTimeHour") val shutdownTimeHour: Int? = null,
    @SerializedName("ShutdownTimeMinute") val shutdownTimeMinute: Int? = null,
    @SerializedName("RestartAppTimeHour") val restartAppTimeHour: Int? = null,
    @SerializedName("RestartAppTimeMinute") val restartAppTimeMinute: Int? = null,
    @SerializedName("DisplaysOffTimeHour") val displaysOffTimeHour: Int? = null,
    @SerializedName("DisplaysOffTimeMinute") val displaysOffTimeMinute: Int? = null,
    @SerializedName("DisplaysOnTimeHour") val displaysOnTimeHour: Int? = null,
    @SerializedName("DisplaysOnTimeMinute") val displaysOnTimeMinute: Int? = null
) {

    private companion object {
        /**
         * serializeNulls keeps unset restart, shutdown and display times in the output as explicit
         * nulls instead of dropping those keys.
         */
        val jsonSerializer: Gson = GsonBuilder().serializeNulls().create()
    }

    /**
     * Serializes with the property names mapped to their SerializedName keys.
     */
    fun toJson(): String = jsonSerializer.toJson(this)
}
