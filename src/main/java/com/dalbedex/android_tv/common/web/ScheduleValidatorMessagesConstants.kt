/*
 * Fixed user-facing error texts for schedule validation. They cover missing dates, times or week
 * day, a start time later than the end time, overlapping periods, and a daily all-day schedule
 * that blocks another schedule on the same screen.
 */
package com.dalbedex.android_tv.common.web

object ScheduleValidatorMessagesConstants {
    const val START_AND_END_DATE_NOT_SPECIFIED = "StartDate and EndDate is not specified!"
    const val START_AND_END_TIME_NOT_SPECIFIED = "StartTime and EndTime is not specified!"
    const val START_TIME_NOT_SPECIFIED = "Start time is not specified!"
    const val END_TIME_NOT_SPECIFIED = "End time is not specified!"
    const val START_TIME_GREATER_THAN_END_TIME = "Start time is greater than end time!"
    const val TIME_PERIOD_OVERLAPPING = "Unable to add schedule: schedule's time period overlaps to another schedule's time period!"
    const val SCHEDULE_CANNOT_BE_ASSIGNED_TO_SCREEN = "There is a schedule which works all day on a daily basis, so the current schedule can't be assigned to this screen"
    const val WEEK_DAY_NOT_SPECIFIED = "Week day is not specified!"
}
