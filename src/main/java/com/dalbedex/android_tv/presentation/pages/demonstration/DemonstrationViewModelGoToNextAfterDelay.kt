package com.dalbedex.android_tv.presentation.pages.demonstration

import kotlinx.coroutines.delay

/**
 * duration is in milliseconds; playNext runs only if the coroutine is not cancelled first.
 */
private suspend fun DemonstrationViewModel.goToNextAfterDelay(duration: Long) {
    delay(duration)
    playNext()
}
