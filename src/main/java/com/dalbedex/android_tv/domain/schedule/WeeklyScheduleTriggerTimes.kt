/*
 * Holds the next start and stop times found for a weekly schedule.
 */
package com.dalbedex.android_tv.domain.schedule

import java.time.LocalDateTime

data class WeeklyScheduleTriggerTimes(
    val nextStart: LocalDateTime,
    val nextStop: LocalDateTime,
)
