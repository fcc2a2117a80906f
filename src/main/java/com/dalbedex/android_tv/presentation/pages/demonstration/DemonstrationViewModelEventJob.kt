/*
 * Collects Start, Pause and Restart events and writes the shared refs isPaused and
 * remainingSeconds, which a separate countdown coroutine reads.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.enumerations.TimerAction
import com.dalbedex.android_tv.client.models.TimerConfig
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Receives Start, Pause and Restart timer events
 * and updates the countdown state according to those actions
 */
internal suspend fun DemonstrationViewModel.collectTimerEvents(
    isPaused: Ref.BooleanRef,
    remainingSeconds: Ref.LongRef,
    config: TimerConfig
) {
    // This coroutine stays suspended in collect for as long as the events flow keeps producing.
    timerEventsDispatcher.events.collect { event ->
        Timber.tag("DemonstrationViewModel")
            .d("Countdown received event: ${event.action}")
        when (event.action) {
            TimerAction.Start -> { isPaused.element = false; }
            TimerAction.Pause -> { isPaused.element = true; }
            TimerAction.Restart -> {
                // An interval carried by the Restart event wins; if it is null, the configured
                // interval is parsed instead, and the countdown is then unpaused.
                remainingSeconds.element =
                    event.interval?.let { parseIntervalToSeconds(it) }
                            ?: parseIntervalToSeconds(config.interval)
                isPaused.element = false
            }
        }
    }
}
