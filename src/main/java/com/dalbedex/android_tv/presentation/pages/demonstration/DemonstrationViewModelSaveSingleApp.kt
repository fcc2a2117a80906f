/*
 * Stores the single-app screen state through SharedPreferencesManager: it clears the saved playing
 * item title, records ScreenContentMode.SingleApp and saves the playlist's title.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager

private fun saveSingleAppState(playlist: Playlist) {
    SharedPreferencesManager.saveCurrentPlayingItemTitle(null)
    SharedPreferencesManager.saveScreenContentMode(ScreenContentMode.SingleApp)
    SharedPreferencesManager.savePlayingPlaylistTitle(playlist.playlistTitle)
}
