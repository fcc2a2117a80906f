/*
 * Publishes playlist download progress as one stream of DownloadState values that any number of
 * collectors can read. start builds a session with a fresh id, the playlist's signature and fixed
 * totals, and emits zero progress for it at once. report is then called repeatedly with the counts
 * downloaded so far. complete or error ends the run. All four methods emit through the same
 * replayed flow, so the last call made decides what a late collector sees first.
 */
package com.dalbedex.android_tv.data.playlistDownload.progress

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.DownloadState
import com.dalbedex.android_tv.client.services.PlaylistPreparationSnapshot

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Default implementation of [ProgressReporter]. The latest state is replayed to new collectors;
 * emitting never suspends the download, a slow collector only skips intermediate states.
 * Sizes are in megabytes, as the file loader sums them.
 */
class DefaultProgressReporter : ProgressReporter {
    private val state = MutableSharedFlow<DownloadState>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The first session id is 1, because incrementAndGet runs before the value is used; the atomic
     * counter keeps ids distinct even if start is called from several threads.
     */
    private val sessionIds = AtomicLong()

    override val downloadState: SharedFlow<DownloadState> = state.asSharedFlow()

    override suspend fun start(playlist: Playlist, totalFiles: Int, totalMb: Double): DownloadProgressSession {
        val session = DownloadProgressSession(
            id = sessionIds.incrementAndGet(),
            playlistId = playlist.id,
            signature = PlaylistPreparationSnapshot.signature(playlist),
            title = playlist.playlistTitle.orEmpty(),
            totalFiles = totalFiles,
            totalMb = totalMb
        )
        // The zero report lets collectors show both totals before any file has finished.
        report(session, 0, 0.0)
        return session
    }

    /**
     * The counts are running totals, not increments. Every Progress for one session takes
     * totalFiles, totalMb and the title from that session, so they never change mid-run.
     */
    override suspend fun report(session: DownloadProgressSession, downloadedFilesCount: Int, downloadedMbTotal: Double) {
        state.emit(
            DownloadState.Progress(
                playlistTitle = session.title,
                downloadedFiles = downloadedFilesCount,
                totalFiles = session.totalFiles,
                downloadedSizeMb = downloadedMbTotal,
                totalSizeMb = session.totalMb,
                session = session
            )
        )
    }

    override suspend fun complete(playlist: Playlist?) {
        state.emit(DownloadState.Completed(playlist))
    }

    override suspend fun error(msg: String, session: DownloadProgressSession?) {
        state.emit(DownloadState.Error(msg))
    }
}
