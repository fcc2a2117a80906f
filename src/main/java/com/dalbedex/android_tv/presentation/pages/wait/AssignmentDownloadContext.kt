/*
 * Describes one playlist assignment for download tracking. from derives the assignment's
 * preparation signature and marks it prepared when that signature equals the ready one. accepts
 * then checks progress sessions against this context.
 */
package com.dalbedex.android_tv.presentation.pages.wait

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.PlaylistPreparationSnapshot
import com.dalbedex.android_tv.data.playlistDownload.progress.DownloadProgressSession

data class AssignmentDownloadContext(
    val playlistId: Int,
    val title: String?,
    val signature: String,
    val prepared: Boolean
) {
    /**
     * A prepared context accepts no session. Otherwise both the playlist id and the signature must
     * match, so progress for another playlist or a different signature is ignored.
     */
    fun accepts(session: DownloadProgressSession): Boolean {
        return !prepared &&
            playlistId == session.playlistId &&
            signature == session.signature
    }

    companion object {
        fun from(playlist: Playlist, readySignature: String): AssignmentDownloadContext {
            val signature = PlaylistPreparationSnapshot.signature(playlist)
            return AssignmentDownloadContext(
                playlistId = playlist.id,
                title = playlist.playlistTitle,
                signature = signature,
                prepared = signature == readySignature
            )
        }
    }
}
