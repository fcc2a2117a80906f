/*
 * Maps the server's machine schedule with Gson and converts it to ScheduleData. toScheduleData
 * passes the schedule, or an empty one with scheduleType 0 when it is null, to
 * MachineSchedulePolicy.entries. It then splits the entries it gets back. Entries with no day of
 * week fill the flat hour and minute fields for each action, and entries with a day are grouped
 * into per-day MachineDailySchedule lists.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.domain.machine_schedule.MachineSchedulePolicy
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction

/**
 * Flat non-null hour and minute fields default to 0, and the per-action times and per-day lists
 * may be null; toScheduleData reads them only through MachineSchedulePolicy.
 */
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

fun MachineSchedule?.toScheduleData(physicalAddress: String): ScheduleData {
    // Throws IllegalArgumentException for an empty or whitespace-only address before any schedule
    // work.
    require(physicalAddress.isNotBlank()) { "PhysicalAddress is required" }

    // A null receiver still yields a ScheduleData, built from default and null fields.
    val schedule = this ?: MachineSchedule(scheduleType = 0)
    val entries = MachineSchedulePolicy.entries(schedule)
    // associateBy keeps the last day-less entry for each action.
    val dailyActions = entries
        .filter { it.dayOfWeek == null }
        .associateBy { it.action }
    // groupBy keeps first-seen day order: entries for days 2, 1, 2 give day 2 with two actions,
    // then day 1.
    val weeklyActions = entries
        .filter { it.dayOfWeek != null }
        .groupBy { it.dayOfWeek }
        .map { (dayOfWeek, groupedActions) ->
            MachineDailySchedule(
                dayOfWeek = requireNotNull(dayOfWeek),
                scheduleActions = groupedActions.map { entry ->
                    MachineScheduleAction(
                        scheduleActionType = entry.action.serverCode,
                        actionHour = entry.hour,
                        actionMinute = entry.minute,
                    )
                },
            )
        }

    // An action with no day-less entry leaves its hour and minute null, and a null scheduleType is
    // sent as 0.
    return ScheduleData(
        physicalAddress = physicalAddress,
        scheduleType = schedule.scheduleType ?: 0,
        daily = weeklyActions,
        restartActionHour = dailyActions[MachineScheduledAction.RESTART]?.hour,
        restartActionMinute = dailyActions[MachineScheduledAction.RESTART]?.minute,
        shutdownActionHour = dailyActions[MachineScheduledAction.SHUTDOWN]?.hour,
        shutdownActionMinute = dailyActions[MachineScheduledAction.SHUTDOWN]?.minute,
        restartAppActionHour = dailyActions[MachineScheduledAction.RESTART_APP]?.hour,
        restartAppActionMinute = dailyActions[MachineScheduledAction.RESTART_APP]?.minute,
        displayOffActionHour = dailyActions[MachineScheduledAction.DISPLAY_OFF]?.hour,
        displayOffActionMinute = dailyActions[MachineScheduledAction.DISPLAY_OFF]?.minute,
        displayOnActionHour = dailyActions[MachineScheduledAction.DISPLAY_ON]?.hour,
        displayOnActionMinute = dailyActions[MachineScheduledAction.DISPLAY_ON]?.minute,
    )
}
