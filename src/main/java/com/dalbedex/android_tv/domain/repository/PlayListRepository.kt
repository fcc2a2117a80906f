/*
 * Persists playlists received as events into SharedPreferences, using Gson to store them as JSON
 * text. onHandle routes an action name to one of the callbacks, and each callback writes under
 * fixed string keys.
 */
package com.dalbedex.android_tv.domain.repository

import com.google.gson.Gson
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager

object PlayListRepository : IPlayListRepository {
    private fun onLoading() {
    }

    private fun onLoaded() {
    }

    override fun onHandle(playlist: Playlist, action: String, description: String) {
        onLoading()
        // Matching is exact and case-sensitive, and an action not listed here does nothing.
        when (action) {
            "assigned" ->
                onAssign(playlist)

            "updated" -> {
                onUpdate(playlist)
            }

            "onPlaying" ->
                onPlay(playlist)

            "removed" ->
                onDelete(null)
        }
    }

    override fun onAssign(playlist: Playlist) {
        SharedPreferencesManager.saveValue("AssignedPlaylist", Gson().toJson(playlist))
    }

    override fun onPlay(playlist: Playlist) {
        // Unlike onAssign, this stores the id, title and item list under three separate keys; a
        // null title is saved as an empty string.
        SharedPreferencesManager.saveValue("idAssignedPlaylist", playlist.id.toString())
        SharedPreferencesManager.saveValue("PlaylistTitle", playlist.playlistTitle?:"")
        SharedPreferencesManager.saveValue("PlaylistItems", Gson().toJson(playlist.playlistItems))
    }

    override fun onUpdate(playlist: Playlist) {
        SharedPreferencesManager.saveValue("AssignedPlaylist", Gson().toJson(playlist))
    }

    override fun onDelete(playlist: Playlist?) {
        TODO("Not yet implemented")
    }

}
