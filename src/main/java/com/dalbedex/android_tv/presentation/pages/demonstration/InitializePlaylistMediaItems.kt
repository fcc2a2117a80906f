package com.dalbedex.android_tv.presentation.pages.demonstration

import androidx.media3.common.MediaItem

/**
 * Обёртка вокруг DemonstrationViewModel.getMediaItems() для режима инициализации плейлиста.
 * Ответственность: только подготовить список медиа-элементов для инициализации плейлиста.
 *
 */
internal class InitializePlaylistMediaItems(
    private val model: DemonstrationViewModel
) {
    /**
     * Returns whatever the model yields unchanged; no filtering or ordering happens here, so an
     * empty list reaches the caller as is.
     */
    suspend fun load(): List<MediaItem> = model.getMediaItems()
}
