/*
 * Describes a schedule record that Gson fills from JSON, with its time window, dates, weekday
 * flags, linked playlist and monitor, and status. The seven weekday booleans become a Sunday-first
 * list of day numbers on demand, and toString prints the scalar fields.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.enumerations.ScheduleState

/**
 * Every property has a default, so the class has a no-arg constructor, and a key missing from the
 * JSON leaves its default in place, such as id 0 or a fresh Playlist.
 */
class Schedule {
    @SerializedName("Id") var id = 0
    @SerializedName("MonitorHandler") var monitorHandler: String? = null
    @SerializedName("MachinePhysicalAddress") var machinePhysicalAddress: String? = null
    @SerializedName("DateCreated") var dateCreated: String? = null
    @SerializedName("PlaylistId") var playlistId = 0
    @SerializedName("ScheduleType") var scheduleType = 0
    @SerializedName("On") var on = false
    @SerializedName("StartTime") var startTime: String? = null
    @SerializedName("EndTime") var endTime: String? = null
    @SerializedName("AllDay") var allDay = false
    @SerializedName("Monday") var monday = false
    @SerializedName("Tuesday") var tuesday = false
    @SerializedName("Wednesday") var wednesday = false
    @SerializedName("Thursday") var thursday = false
    @SerializedName("Friday") var friday = false
    @SerializedName("Saturday") var saturday = false
    @SerializedName("Sunday") var sunday = false
    @SerializedName("StartDate") var startDate: String? = null
    @SerializedName("EndDate") var endDate: String? = null
    @SerializedName("Playlist") var playlist = Playlist()
    @SerializedName("Monitor") var monitor = Monitor()
    @SerializedName("ScheduleStatus") var scheduleStatus = ScheduleState.None


    /**
     * Method that returns the days of the week of a schedule as numbers
     * @return [List<Int>] - 0 = Sunday ... 6 = Saturday
     */
    val daysOfWeek: List<Int>
        get() {
            // The list is rebuilt on every read from the flags at that moment. allDay, on and the
            // dates are not consulted.
            val res: MutableList<Int> = ArrayList()
            // Days are checked Sunday first, so the result stays in ascending order. With monday
            // and friday set, it is [1, 5].
            if (sunday) res.add(0)
            if (monday) res.add(1)
            if (tuesday) res.add(2)
            if (wednesday) res.add(3)
            if (thursday) res.add(4)
            if (friday) res.add(5)
            if (saturday) res.add(6)
            // If no flag is set, the list is empty, not null.
            return res
        }

    /**
     * Playlist and Monitor are left out of the output.
     */
    override fun toString(): String {
        return "Schedule(" +
            "Id=" + id +
            ", MonitorHandler=" + monitorHandler +
            ", MachinePhysicalAddress=" + machinePhysicalAddress +
            ", DateCreated=" + dateCreated +
            ", PlaylistId=" + playlistId +
            ", ScheduleType=" + scheduleType +
            ", On=" + on +
            ", StartTime=" + startTime +
            ", EndTime=" + endTime +
            ", AllDay=" + allDay +
            ", Monday=" + monday +
            ", Tuesday=" + tuesday +
            ", Wednesday=" + wednesday +
            ", Thursday=" + thursday +
            ", Friday=" + friday +
            ", Saturday=" + saturday +
            ", Sunday=" + sunday +
            ", StartDate=" + startDate +
            ", EndDate=" + endDate +
            ", ScheduleStatus=" + scheduleStatus +
        ')'
    }
}
