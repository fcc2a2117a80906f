/*
 * Saves a new screen-image resolution as two preferences, then clears the resolution-change flag
 * on the service after a 500 ms pause.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.models.UpdateScreenImageResolution
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun SignalRService.changeScreenImageResolutionWork(resolution: UpdateScreenImageResolution) {
    Timber.tag("SignalRService")
        .i("onEvent_ChangeScreenImageResolution: updating image resolution with height = ${resolution.height}, width = ${resolution.width}")

    // Height and width are stored as strings, so whatever reads them must parse them back to
    // numbers.
    updatePreference("ImageResolutionHeight", resolution.height.toString())
    updatePreference("ImageResolutionWidth", resolution.width.toString())

    delay(500)
    resetChangeScreenImageResolutionFlag()
}
