/*
 * Takes a detached copy of a playlist through a Gson round trip and hashes its content into a
 * signature. The queue uses that signature to group requests and track retries.
 */
package com.dalbedex.android_tv.client.services

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dalbedex.android_tv.client.models.ApplicationUser
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.machineModel.Machine
import java.security.MessageDigest

internal class PlaylistPreparationSnapshot(playlist: Playlist) {
    /**
     * The copy omits every field whose type is `ApplicationUser` or `Machine`, because the
     * exclusion strategy skips those classes.
     */
    val playlist: Playlist = gson.fromJson(gson.toJson(playlist), Playlist::class.java)
    val signature: String = signature(this.playlist)

    companion object {
        private val gson: Gson = GsonBuilder()
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(field: FieldAttributes) = false
                override fun shouldSkipClass(type: Class<*>) =
                    type == ApplicationUser::class.java || type == Machine::class.java
            }).create()

        // Only id, title, transition, fit flag and the items sorted by position feed the SHA-256
        // hash, so item list order does not change it. The result is the lowercase hex of the
        // 32-byte digest.
        fun signature(playlist: Playlist): String {
            val content = gson.toJson(
                listOf(
                    playlist.id,
                    playlist.playlistTitle,
                    playlist.transition,
                    playlist.fitToVideoSize,
                    playlist.playlistItems.sortedBy { it.position }
                )
            )
            return MessageDigest.getInstance("SHA-256")
                .digest(content.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}
