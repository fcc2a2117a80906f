package com.dalbedex.android_tv.presentation.pages.demonstration

import androidx.media3.common.MediaItem

/**
 * Обёртка вокруг DemonstrationViewModel.getMediaItems() для второй ветки перехода к следующему элементу.
 * Ответственность: только загрузить список медиа-элементов.
 */
internal class PlayNextSecondMediaItems(
    private val model: DemonstrationViewModel
    ) {
    /**
     * Same delegation as the other loaders, kept as a separate class for this branch.
     */
    suspend fun load(): List<MediaItem> = model.getMediaItems()
}
