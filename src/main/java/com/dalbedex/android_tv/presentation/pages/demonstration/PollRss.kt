/*
 * Polls RSS state for one playback item until the calling coroutine's scope is cancelled, waiting
 * the model's polling interval before each update.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import timber.log.Timber

internal suspend fun CoroutineScope.pollRss(model: DemonstrationViewModel, url: String, item: PlaybackItem) = run {
    // Because the wait comes first, the first update happens one full interval after polling
    // starts.
    delay(model.rssPollingInterval)
    var iteration = 0

    while (isActive) {
        iteration++
        try {
            Timber.tag("DemonstrationViewModel").d("RSS:poll iteration: $iteration for url: $url")
            model.updateRssState(item)
        } catch (e: Exception) {
            Timber.tag("DemonstrationViewModel").e(e, "Rss: error")
        }
        delay(model.rssPollingInterval)
    }
}
