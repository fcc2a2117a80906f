package com.dalbedex.android_tv.domain.machine_schedule

/**
 * A weekly or daily schedule entry at an exact local time.
 */
data class MachineScheduleEntry(
    val dayOfWeek: Int?,
    val action: MachineScheduledAction,
    val hour: Int,
    val minute: Int,
) {
    init {
        // Day index 0..6; null means the entry repeats daily.
        require(dayOfWeek == null || dayOfWeek in 0..6) { "Invalid DayOfWeek: $dayOfWeek" }
        // Hour and minute must form a valid local time of day.
        require(hour in 0..23) { "Invalid action hour: $hour" }
        require(minute in 0..59) { "Invalid action minute: $minute" }
    }
}
