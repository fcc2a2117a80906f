/*
 * Gson-mapped actions for one day of the week; both fields may be null.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

data class MachineDailySchedule(
    @SerializedName("DayOfWeek")
    val dayOfWeek: Int? = null,
    @SerializedName("ScheduleActions")
    val scheduleActions: List<MachineScheduleAction>? = null
)
