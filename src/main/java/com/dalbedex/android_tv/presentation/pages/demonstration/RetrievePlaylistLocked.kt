/*
 * Chooses how the playlist is retrieved while holding the model's retrieve mutex, so only one
 * request runs at a time, and drops any request whose generation number is no longer the model's
 * current one.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.diagnostics.TestLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

internal suspend fun CoroutineScope.retrievePlaylistLocked(model: DemonstrationViewModel, requestGeneration: Long, forceStop: Boolean) = run {
    // The generation is checked inside the lock, so a request queued behind an older one is still
    // dropped if a newer generation arrived while it waited.
    model.retrievePlaylistMutex.withLock {
        // A newer request has superseded this one; skip it.
        if (requestGeneration != model.retrievePlaylistRequestGeneration) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("DemonstrationViewModel.retrievePlaylist stale requestGeneration=$requestGeneration activeGeneration=${model.retrievePlaylistRequestGeneration}")
            }
            return@withLock
        }
        when {
            SharedPreferencesManager.isSchedulePlaying -> {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("DemonstrationViewModel.retrievePlaylist branch=schedule forceStop=$forceStop")
                }
                model.handleSchedulePlaylist()
            }
            forceStop -> {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("DemonstrationViewModel.retrievePlaylist branch=forceStop")
                }
                model.handleForceStop()
            }
            else -> {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("DemonstrationViewModel.retrievePlaylist branch=playingOrAssigned")
                }
                model.handlePlayingPlaylist()
            }
        }
    }
}
