/*
 * Gives read-only views of the assigned playlist, plus a check that its files are already on disk.
 * Each view fetches the playlist again from SharedPreferencesManager on every call; nothing is
 * cached here.
 */
package com.dalbedex.android_tv.client.services.singletones.playlistManager

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import org.koin.mp.KoinPlatformTools

object PlaylistItemsManager {
    fun getAssignedPlaylistsData() : Playlist? {
        return SharedPreferencesManager.getAssignedPlaylist()
    }

    fun getPlaylistItemsData(): List<PlaylistItem>? {
        return getAssignedPlaylistsData()?.playlistItems
    }

    /**
     * Empty string when no playlist is assigned or its title is null.
     */
    val assignedPlaylistTitle: String
        get() = getAssignedPlaylistsData()?.playlistTitle ?: ""

    /**
     * The JvmName keeps this property's getter from clashing on the JVM with the
     * getAssignedPlaylistsData function, which has the same signature.
     */
    @get:JvmName("readAssignedPlaylistsData")
    val assignedPlaylistsData: Playlist? get() = getAssignedPlaylistsData()

    /**
     * True when a playlist is assigned and every file of its download plan is on disk.
     */
    fun doesPlaylistFilesExist(): Boolean {
        val playlist = getAssignedPlaylistsData() ?: return false
        // FileLoader is looked up from the global Koin context on every call, so Koin must be
        // started before this runs.
        return KoinPlatformTools.defaultContext().get().get<FileLoader>().isPlaylistReady(playlist)
    }
}
