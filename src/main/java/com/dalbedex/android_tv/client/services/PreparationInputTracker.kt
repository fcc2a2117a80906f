package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.client.models.Playlist

/**
 * Remembers which playlist FileLoader was last told to play and which one it last prepared.
 */
class PreparationInputTracker {
    /**
     * Volatile makes each write visible to other threads at once. The two fields are not updated
     * together as a pair.
     */
    @Volatile
    private var activePlaylist: Playlist? = null

    @Volatile
    var lastPrepared: Playlist? = null
        private set

    fun setActive(playlist: Playlist) {
        activePlaylist = playlist
    }

    fun setPrepared(playlist: Playlist) {
        lastPrepared = playlist
    }

    /**
     * The active playlist's id, else the last prepared one's, else null.
     */
    fun deriveCurrentPlaylistId(): Int? = (activePlaylist ?: lastPrepared)?.id
}
