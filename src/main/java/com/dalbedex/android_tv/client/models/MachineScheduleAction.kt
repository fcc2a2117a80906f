package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

/**
 * One timed action within a weekly schedule day; all fields are optional, so a missing key
 * deserializes to null.
 */
data class MachineScheduleAction(

    /**
     * Value of ScheduleActionType
     */
    @SerializedName("ScheduleActionType")
    val scheduleActionType : Int? = null,

    /**
     * Value of ActionHour
     */
    @SerializedName("ActionHour")
    val actionHour : Int? = null,

    /**
     * Value of ActionMinute
     */
    @SerializedName("ActionMinute")
    val actionMinute : Int? = null

)
