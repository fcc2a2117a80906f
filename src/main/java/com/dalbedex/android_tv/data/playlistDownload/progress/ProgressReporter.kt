package com.dalbedex.android_tv.data.playlistDownload.progress

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.DownloadState

import kotlinx.coroutines.flow.SharedFlow

/**
 * Reports playlist download progress and state.
 * This stream will be exposed to consumers, allowing them to observe current download state.
 */
interface ProgressReporter {
    /**
     * Replayed to new collectors as a SharedFlow, so consumers observe the current state through
     * it rather than polling.
     */
    val downloadState: SharedFlow<DownloadState>
    /**
     * Signals that a new playlist download has started.
     * Returns a [DownloadProgressSession] describing the session metadata.
     */
    suspend fun start(playlist: Playlist, totalFiles: Int, totalMb: Double): DownloadProgressSession

    /**
     * Reports download progress.
     */
    suspend fun report(session: DownloadProgressSession, downloadedFilesCount: Int, downloadedMbTotal: Double)

    /**
     * Signals that the playlist download has completed.
     */
    suspend fun complete(playlist: Playlist? = null)

    /**
     * Signals that the download failed.
     */
    suspend fun error(msg: String, session: DownloadProgressSession? = null)
}
