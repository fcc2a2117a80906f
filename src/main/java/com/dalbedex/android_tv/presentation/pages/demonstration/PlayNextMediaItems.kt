/*
 * Loads the media items for the play-next transition by delegating to
 * DemonstrationViewModel.getMediaItems().
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import androidx.media3.common.MediaItem

internal class PlayNextMediaItems(
    private val model: DemonstrationViewModel
) {
    suspend fun load(): List<MediaItem> = model.getMediaItems()
}
