package com.dalbedex.android_tv.client.models

import com.dalbedex.android_tv.client.enumerations.TokenEvent
import java.util.Date

/**
 * Pairs a token event with the schedule it applies to and the time it fires.
 */
class ScheduleTrigger {
    /**
     * Get or sets TokenEvent for trigger
     */
    var tokenEvent = TokenEvent.Stop

    /**
     * Get or sets Schedule
     */
    var schedule: Schedule? = null

    /**
     * Gets or sets the trigger time
     */
    var triggerTime: Date? = null
}
