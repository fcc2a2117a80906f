/*
 * Starts or stops periodic screen-image posting, then clears the refresh-rate flag after 500 ms.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun SignalRService.setRefreshRateWork(refreshRateMillis: Int?) {
    Timber.tag("SignalRService")
        .i("onEvent_SetRefreshRate: setting refresh rate to $refreshRateMillis seconds")

    // Null stops posting and resets the stored resolution to 120 by 120; any other value starts
    // posting with that value.
    if (refreshRateMillis == null) {
        ServerInteractionProvider.stopClientScreenImagePosting()
        updatePreference("ImageResolutionHeight", "120")
        updatePreference("ImageResolutionWidth", "120")
    } else {
        ServerInteractionProvider.startClientScreenImagePosting(refreshRateMillis)
    }

    delay(500)
    resetSetRefreshRateFlag()
}
