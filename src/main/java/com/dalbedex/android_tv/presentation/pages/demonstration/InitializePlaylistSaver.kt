/*
 * Writes the starting playback state to SharedPreferences when a playlist is initialized. The
 * current and previous status both become Playing, and the delayed-start flag is cleared. The
 * playlist title is stored, and a content mode is derived from the view model's current playlist
 * size.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager

/**
 * Инкапсулирует сохранение стартовых состояний SharedPreferences для режима инициализации плейлиста.
 * Отвечает только за обновления флагов и контента, без работы с плеером и UI.
 *
 */
internal class InitializePlaylistSaver(
    private val playlist: Playlist,
    private val model: DemonstrationViewModel
) {
    suspend fun save() {
        SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Playing)
        SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Playing)
        SharedPreferencesManager.saveIsPlaylistStartDelayed(false)
        SharedPreferencesManager.savePlayingPlaylistTitle(playlist.playlistTitle)

        // The mode depends on how many entries model._playlist holds when this runs: one entry
        // gives SingleApp, two or more give Playlist, and an empty list gives None.
        val mode = when {
            model._playlist.value.size == 1 -> ScreenContentMode.SingleApp
            model._playlist.value.size > 1  -> ScreenContentMode.Playlist
            else -> ScreenContentMode.None
        }
        SharedPreferencesManager.saveScreenContentMode(mode)
    }
}
