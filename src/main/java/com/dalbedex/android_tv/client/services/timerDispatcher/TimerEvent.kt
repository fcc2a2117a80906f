/*
 * Pairs a timer action with an optional interval held as text.
 */
package com.dalbedex.android_tv.client.services.timerDispatcher

import com.dalbedex.android_tv.client.enumerations.TimerAction

data class TimerEvent(
    val interval: String?,
    val action: TimerAction
)
