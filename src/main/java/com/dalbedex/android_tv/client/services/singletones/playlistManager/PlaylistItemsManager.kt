package com.dalbedex.android_tv.client.services.singletones.playlistManager

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager

object PlaylistItemsManager {
    /**
     * Every getter here reads the assigned playlist from shared preferences on each call; nothing
     * is cached.
     */
    fun getAssignedPlaylistsData() : Playlist? {
        return SharedPreferencesManager.getAssignedPlaylist()
    }

    fun getPlaylistItemsData(): List<PlaylistItem>? {
        return getAssignedPlaylistsData()?.playlistItems
    }

    /**
     * Falls back to an empty title when no playlist is assigned.
     */
    fun getAssignedPlaylistTitle(): String {
        return getAssignedPlaylistsData()?.playlistTitle ?: ""
    }
}
