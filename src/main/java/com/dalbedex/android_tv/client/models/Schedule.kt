package com.dalbedex.android_tv.client.models

import com.dalbedex.android_tv.client.enumerations.ScheduleState

class Schedule {
    var Id = 0
    var MonitorHandler: String? = null
    var MachinePhysicalAddress: String? = null
    var DateCreated: String? = null
    var PlaylistId = 0
    var ScheduleType = 0
    var On = false
    var StartTime: String? = null
    var EndTime: String? = null
    var AllDay = false
    var Monday = false
    var Tuesday = false
    var Wednesday = false
    var Thursday = false
    var Friday = false
    var Saturday = false
    var Sunday = false
    var StartDate: String? = null
    var EndDate: String? = null
    var Playlist = Playlist()
    var Monitor = Monitor()
    var ScheduleStatus = ScheduleState.None


    /**
     * Method that returns the days of the week of a schedule as numbers
     * @return [List<Int>] - 0 = Sunday ... 6 = Saturday
     */
    val daysOfWeek: List<Int>
        get() {
            // Days are appended Sunday first, so the list is always ascending from 0 to 6 with no
            // duplicates; with no day flag set it is empty.
            val res: MutableList<Int> = ArrayList()
            if (Sunday) res.add(0)
            if (Monday) res.add(1)
            if (Tuesday) res.add(2)
            if (Wednesday) res.add(3)
            if (Thursday) res.add(4)
            if (Friday) res.add(5)
            if (Saturday) res.add(6)
            return res
        }

    /**
     * Playlist and Monitor are left out of this text; only the scalar fields and ScheduleStatus
     * are printed.
     */
    override fun toString(): String {
        return "Schedule(" +
            "Id=" + Id +
            ", MonitorHandler=" + MonitorHandler +
            ", MachinePhysicalAddress=" + MachinePhysicalAddress +
            ", DateCreated=" + DateCreated +
            ", PlaylistId=" + PlaylistId +
            ", ScheduleType=" + ScheduleType +
            ", On=" + On +
            ", StartTime=" + StartTime +
            ", EndTime=" + EndTime +
            ", AllDay=" + AllDay +
            ", Monday=" + Monday +
            ", Tuesday=" + Tuesday +
            ", Wednesday=" + Wednesday +
            ", Thursday=" + Thursday +
            ", Friday=" + Friday +
            ", Saturday=" + Saturday +
            ", Sunday=" + Sunday +
            ", StartDate=" + StartDate +
            ", EndDate=" + EndDate +
            ", ScheduleStatus=" + ScheduleStatus +
        ')'
    }
}
