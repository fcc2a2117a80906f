/*
 * Freezes a playlist for playback by deep-copying it through a Gson round trip and derives a JSON
 * signature from the playback source, schedule and playlist fields. One shared Gson instance does
 * both jobs and skips ApplicationUser and Machine values, so these are left out of the copy and
 * the signature.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.models.ApplicationUser
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.machineModel.Machine

class PlaylistPlaybackSnapshot(
    playlist: Playlist,
    playbackStartAuthority: PlaybackSource,
    val scheduleId: Int?
) {
    /**
     * Serializing and then parsing yields a new Playlist object, so later changes to the caller's
     * instance do not show up here.
     */
    private val playlistValue: Playlist = gson.fromJson(gson.toJson(playlist), Playlist::class.java)
    val playlist: Playlist
        get() = playlistValue

    /**
     * Items are sorted by position before encoding, so the same items listed in a different order
     * give an equal signature.
     */
    val signature: String = gson.toJson(
        listOf(
            playbackStartAuthority,
            scheduleId,
            playlistValue.id,
            playlistValue.playlistTitle,
            playlistValue.transition,
            playlistValue.fitToVideoSize,
            playlistValue.playlistItems.sortedBy { it.position }
        )
    )

    companion object {
        private val gson = GsonBuilder()
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(field: FieldAttributes): Boolean = false
                // Any field whose type is one of these classes is dropped, since shouldSkipField
                // never skips anything.
                override fun shouldSkipClass(type: Class<*>): Boolean =
                    type == ApplicationUser::class.java || type == Machine::class.java
            })
            .create()
    }
}
