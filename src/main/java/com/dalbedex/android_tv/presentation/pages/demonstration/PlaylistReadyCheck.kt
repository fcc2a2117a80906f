/*
 * Reports whether the desired snapshot's playlist is ready by asking the model's file loader.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.playlistReadyCheck(model: DemonstrationViewModel, desired: PlaylistPlaybackSnapshot): Boolean =
    model.fileLoader.isPlaylistReady(desired.playlist)
