/*
 * Models a playlist download as one of three cases: ongoing progress, completion, or failure with
 * a message.
 */
package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.data.playlistDownload.progress.DownloadProgressSession

sealed class DownloadState {
    /**
     * File counts, megabyte sizes, and the progress session this snapshot belongs to.
     */
    data class Progress(
        val playlistTitle: String,
        val downloadedFiles: Int,
        val totalFiles: Int,
        val downloadedSizeMb: Double,
        val totalSizeMb: Double,
        val session: DownloadProgressSession,
    ) : DownloadState()
    data class Completed(val playlist: Playlist? = null) : DownloadState()
    data class Error(val message: String) : DownloadState()
}
