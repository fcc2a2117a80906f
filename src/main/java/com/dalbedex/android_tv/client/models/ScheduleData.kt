/*
 * Holds one machine's schedule as a Gson-mapped data class whose JSON keys differ from the Kotlin
 * property names; for example, "RestartTimeHour" maps to restartActionHour. Each scheduled action
 * time is split into a nullable hour and minute pair. toJson writes through a single Gson shared
 * by all instances.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class ScheduleData(
    @SerializedName("PhysicalAddress") val physicalAddress: String,
    @SerializedName("ScheduleType") val scheduleType: Int,
    @SerializedName("MachineDailySchedules") val daily: List<MachineDailySchedule> = emptyList(),
    @SerializedName("RestartTimeHour") val restartActionHour: Int? = null,
    @SerializedName("RestartTimeMinute") val restartActionMinute: Int? = null,
    @SerializedName("ShutdownTimeHour") val shutdownActionHour: Int? = null,
    @SerializedName("ShutdownTimeMinute") val shutdownActionMinute: Int? = null,
    @SerializedName("RestartAppTimeHour") val restartAppActionHour: Int? = null,
    @SerializedName("RestartAppTimeMinute") val restartAppActionMinute: Int? = null,
    @SerializedName("DisplaysOffTimeHour") val displayOffActionHour: Int? = null,
    @SerializedName("DisplaysOffTimeMinute") val displayOffActionMinute: Int? = null,
    @SerializedName("DisplaysOnTimeHour") val displayOnActionHour: Int? = null,
    @SerializedName("DisplaysOnTimeMinute") val displayOnActionMinute: Int? = null
) {

    private companion object {
        /**
         * serializeNulls keeps unset fields in the output; for example, a missing shutdown time is
         * written as "ShutdownTimeHour": null instead of being left out.
         */
        val jsonSerializer: Gson = GsonBuilder().serializeNulls().create()
    }

    fun toJson(): String = jsonSerializer.toJson(this)
}
