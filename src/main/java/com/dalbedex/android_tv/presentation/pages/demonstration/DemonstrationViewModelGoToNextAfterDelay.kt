/*
 * Waits the given number of milliseconds, then calls playNext; cancelling the wait means playNext
 * does not run.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import kotlinx.coroutines.delay

internal suspend fun DemonstrationViewModel.goToNextAfterDelayAsync(duration: Long) {
    delay(duration)
    playNext()
}
