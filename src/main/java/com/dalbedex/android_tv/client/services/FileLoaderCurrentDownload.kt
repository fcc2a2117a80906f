/*
 * Builds a download plan for a playlist and stops with an error if the plan has blocking errors.
 * It returns true early when there is nothing to fetch or every target already exists in the
 * playlist folder. Otherwise it marks the playlist as uploading for the given generation, starts
 * progress reporting, and downloads every planned file concurrently in the supplied scope,
 * counting completions in shared atomic counters. Success needs both every job counted and a
 * second readiness check on disk. Once the uploading status is set, it is restored on every exit,
 * either inline on success or in the finally block.
 */
package com.dalbedex.android_tv.client.services

import com.google.common.util.concurrent.AtomicDouble
import com.dalbedex.android_tv.client.models.Playlist
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import timber.log.Timber

internal suspend fun FileLoader.currentDownload(
    scope: CoroutineScope,
    playlist: Playlist,
    generation: Ref.LongRef
): Boolean {
    // A playlist without a title has no folder to download into, so it is treated as a failure.
    playlist.playlistTitle ?: return false
    val downloadPlan = PlaylistFileDownloadPlanner.build(playlist)
    val allFiles = downloadPlan.files
    logSplitDownloadPlan(
        playlist = playlist,
        splitItems = downloadPlan.splitItems,
        legacyFileCount = downloadPlan.legacyFileCount,
        splitFileCount = downloadPlan.splitFileCount,
        localFileCount = downloadPlan.localFileCount,
        rssFileCount = downloadPlan.rssFileCount,
        selectedFiles = allFiles,
    )

    if (downloadPlan.blockingErrors.isNotEmpty()) {
        val errorMessage = downloadPlan.blockingErrors.joinToString("; ")
        Timber.tag("SplitPlayback").e("event=download_blocked playlistId=%s errors=%s", playlist.id, errorMessage)
        progressReporter.error(errorMessage)
        return false
    }

    if (allFiles.isEmpty()) {
        logSplitDownloadState(
            eventName = "download_ready",
            playlist = playlist,
            splitItems = downloadPlan.splitItems,
            expectedDownloadTargets = 0,
            readyDownloadTargets = 0
        )
        // The generation check still runs before returning true, as on every success path.
        ensureGenerationCurrent(generation.element)
        return true
    }

    val totalSizeMb = getTotalFileSize(allFiles)
    val playlistFolder = fileStorageChecker.getPlaylistDirectory(playlist.playlistTitle)
    val areAllDownloadTargetsReady = areAllDownloadTargetsReady(allFiles, playlistFolder)
    Timber.tag("PlaylistFolderFiles").d("Are all files downloaded: $areAllDownloadTargetsReady")
    if (areAllDownloadTargetsReady) {
        logSplitDownloadState(
            eventName = "download_ready",
            playlist = playlist,
            splitItems = downloadPlan.splitItems,
            expectedDownloadTargets = allFiles.size,
            readyDownloadTargets = allFiles.size
        )
        ensureGenerationCurrent(generation.element)
        return true
    }

    val totalFileCount = allFiles.size
    // These counters are shared by all concurrent download jobs, so they are atomic. Each job
    // receives them through downloadItem, and the file count is read only after all jobs finish.
    val finishedFileCount = AtomicInteger(0)
    val finishedMb = AtomicDouble(0.0)
    var uploadingStatusSet = false

    return try {
        // If the status cannot be set for this generation, the method returns false without
        // restoring it. ensureActive throws if the coroutine was cancelled, so a cancellation
        // surfaces instead of a plain false.
        if (!setUploadingStatusIfCurrent(generation.element, playlist)) {
            currentCoroutineContext().ensureActive()
            return false
        }
        uploadingStatusSet = true
        val progressState = progressReporter.start(playlist, totalFileCount, totalSizeMb)

        val downloadJobs = allFiles.map { file ->
            scope.async {
                downloadItem(
                    dir = playlistFolder,
                    item = file,
                    loader = this@currentDownload,
                    session = progressState,
                    downloadedFilesAmount = finishedFileCount,
                    downloadedMb = finishedMb,
                    playlist = playlist,
                )
            }
        }

        // awaitAll rethrows the first job failure, and the finally block still restores the
        // status.
        downloadJobs.awaitAll()
        val downloadedFileCount = finishedFileCount.get()
        // Both checks must pass: the count comes from downloadItem, and the folder check confirms
        // the targets exist on disk. For example, 3 of 4 counted logs "download_incomplete" and
        // reports "Downloaded 3 of 4 files".
        val allDownloadTargetsReady = downloadedFileCount == totalFileCount &&
            areAllDownloadTargetsReady(allFiles, playlistFolder)
        logSplitDownloadState(
            eventName = if (allDownloadTargetsReady) "download_ready" else "download_incomplete",
            playlist = playlist,
            splitItems = downloadPlan.splitItems,
            expectedDownloadTargets = totalFileCount,
            readyDownloadTargets = downloadedFileCount
        )
        delay(500L)
        if (!allDownloadTargetsReady) {
            val errorMessage = "Downloaded $downloadedFileCount of $totalFileCount files for playlist ${playlist.id}"
            progressReporter.error(errorMessage, progressState)
            Timber.tag("FileLoader").w(errorMessage)
            return false
        }
        restoreUploadingStatusIfOwned(playlist, generation.element)
        // Status is already restored here, so the finally block must not restore it again.
        uploadingStatusSet = false
        ensureGenerationCurrent(generation.element)
        return true
    } finally {
        // The flag is true only when the status was set and not yet restored inline. This covers
        // the incomplete-download return and any exception thrown by the download jobs.
        if (uploadingStatusSet) {
            restoreUploadingStatusIfOwned(playlist, generation.element)
        }
    }
}
