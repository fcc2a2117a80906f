/*
 * One concrete time window of a schedule; start inclusive, end exclusive when checked.
 */
package com.dalbedex.android_tv.domain.schedule

import java.time.LocalDateTime

data class ScheduleOccurrence(
    val scheduleId: Int,
    val startsAt: LocalDateTime,
    val endsAt: LocalDateTime,
)
