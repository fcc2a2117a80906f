/*
 * Downloads the files a playlist needs, checks whether they are all on disk, and keeps the
 * reported screen status on Uploading while that work runs. Callers submit playlists through
 * preparePlaylist or tryPullNewFiles into a preparation queue. The queue's prepare step runs
 * downloadItems, and its completion step records the playlist as prepared, reports progress and
 * posts a playback reconcile event. downloadItems, the generation checks and resetState share a
 * generation counter, the active download job and a reset cleanup job under one lock, so a newer
 * download or a reset supersedes the running one. The Uploading status is claimed by one
 * generation and is restored either by that generation or by a reset's cleanup.
 */
package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.helpers.BaseGatewayUriBuilderHelper
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SharedFolderSplitMapper
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaylistPolicy
import com.dalbedex.android_tv.client.services.singletones.NewPullReason
import com.dalbedex.android_tv.client.services.singletones.PreparationInputKind
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.playlistDownload.progress.ProgressReporter
import com.dalbedex.android_tv.data.playlistDownload.utils.FileStorageChecker
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.schedule.ScheduleSnapshotSyncTrigger
import com.dalbedex.android_tv.observers.ReconcilePlaylistPlaybackEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import com.dalbedex.android_tv.client.models.File as PlaylistFile

/**
 * The default downloadScope runs on the IO dispatcher under a SupervisorJob, so a failing download
 * job does not cancel other jobs launched in that scope.
 */
class FileLoader(
    internal val fileStorageChecker: FileStorageChecker,
    internal val progressReporter: ProgressReporter,
    private val client: OkHttpClient,
    private val downloadScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) {
    companion object {
        private const val TAG = "FileLoader"
        private const val SPLIT_PLAYBACK_TAG = "SplitPlayback"
        /**
         * Owner key for preparations submitted by tryPullNewFiles. setPlayerHandlingCompleted
         * passes it to retainOwners with an empty set.
         */
        private const val PULL_OWNER = "pull"
    }

    /**
     * Built once at construction and replaced only by changeServerUrl; downloadFile appends
     * "/api/File/GetFile/<id>" to it.
     */
    private var serverUrl: String = BaseGatewayUriBuilderHelper.build()
    private var activeDownloadJob: Job? = null
    private var resetCleanupJob: Job? = null
    /**
     * Incremented by each downloadItems attempt that finds no reset pending, and by each
     * resetState. Work holding an older value fails the equality checks below and is treated as
     * superseded.
     */
    private var downloadGeneration: Long = 0
    /**
     * Guards downloadGeneration, activeDownloadJob, resetCleanupJob and uploadingStatusOwner,
     * which are read and written together.
     */
    private val lifecycleLock = Any()
    /**
     * Generation that last set the screen status to Uploading, or null when no generation holds
     * it; only the matching generation, or a reset cleanup, restores the status.
     */
    private var uploadingStatusOwner: Long? = null
    private val preparationInputTracker = PreparationInputTracker()
    /**
     * True while an accepted download job is registered as active; it is updated under
     * lifecycleLock in downloadItems.
     */
    val isDownloading = AtomicBoolean(false)

    private val preparationQueue = PlaylistPreparationQueue(
        scope = downloadScope,
        prepare = { snapshot ->
            if (!isPlaylistReady(snapshot.playlist)) {
                // Readiness stored for the assigned playlist is invalidated before the download
                // whenever a file is missing, so reportedContentStatus reports Uploading while the
                // files arrive.
                SharedPreferencesManager.invalidateAssignedPlaylistReadiness(snapshot.playlist)
            }
            downloadItems(snapshot.playlist)
        },
        completed = { snapshot ->
            preparationInputTracker.setPrepared(snapshot.playlist)
            if (SharedPreferencesManager.markAssignedPlaylistPrepared(snapshot.playlist)) progressReporter.complete(snapshot.playlist)
            EventBus.getDefault().post(ReconcilePlaylistPlaybackEvent())
        },
        failed = { throwable ->
            TestLog.e(
                throwable,
                "PLAYLIST_PREPARATION_FAILED",
            )
        },
    )

    /**
     * Reports Uploading while any preparation is pending or the assigned playlist is not marked
     * prepared. Otherwise it returns the playback status, which defaults to the stored screen
     * status.
     */
    fun reportedContentStatus(
        playbackStatus: ScreenContentStatus =
            SharedPreferencesManager.getScreenContentStatus(),
    ): ScreenContentStatus =
        if (preparationQueue.hasPending || !SharedPreferencesManager.isAssignedPlaylistPrepared()) {
            ScreenContentStatus.Uploading
        } else {
            playbackStatus
        }

    fun preparePlaylist(
        playlist: Playlist,
        owner: String,
        onReady: () -> Unit = {},
    ) {
        // The playlist is wrapped in a snapshot; onReady is handed to the queue, which decides
        // when to call it.
        preparationQueue.submit(
            owner = owner,
            snapshot = PlaylistPreparationSnapshot(playlist),
            onReady = onReady,
        )
    }

    fun retainPreparationOwners(
        prefix: String,
        owners: Set<String>,
    ) {
        preparationQueue.retainOwners(prefix, owners)
    }

    fun changeServerUrl(newUrl: String) {
        // The configuration page hands the Retrofit base URL, which ends with "/"; the file path
        // is appended with its own "/".
        serverUrl = newUrl.removeSuffix("/")
    }

    fun getPreparationInputTracker(): PreparationInputTracker = preparationInputTracker

    fun getLastPreparedSeed(): Playlist? = preparationInputTracker.lastPrepared

    /**
     * Same pending flag that reportedContentStatus uses to report Uploading.
     */
    fun isCurrentlyHandlingPlaylist(): Boolean = preparationQueue.hasPending

    fun setActivePlaylist(playlist: Playlist, kind: PreparationInputKind) {
        Timber.tag(TAG).i("setActivePlaylist playlistId=%s kind=%s", playlist.id, kind)
        // Only records the playlist in the tracker; no download is started here.
        preparationInputTracker.setActive(playlist)
    }

    /**
     * Ends the handling of earlier pulls, so a pull still queued does not compete with the playlist
     * that is activated next.
     */
    fun setPlayerHandlingCompleted() {
        preparationQueue.retainOwners(PULL_OWNER, emptySet())
    }

    /**
     * Prepares the playlist the reason points at (the assigned one, or the playing schedule's) and
     * reports true once all its files are on disk, false when there is nothing to pull.
     */
    fun tryPullNewFiles(
        newPullReason: NewPullReason,
        newPullDetails: String?,
        onHandlingComplete: (Boolean) -> Unit,
    ) {
        // ASSIGNED_CHANGED reads the stored assigned playlist, and INCOMPLETE_PLAYLIST_DOWNLOAD
        // reads the stored playing playlist.
        val playlist = when (newPullReason) {
            NewPullReason.ASSIGNED_CHANGED -> SharedPreferencesManager.getAssignedPlaylist()
            NewPullReason.INCOMPLETE_PLAYLIST_DOWNLOAD -> SharedPreferencesManager.getPlayingPlaylist()
        }
        Timber.tag(TAG).i("tryPullNewFiles reason=%s details=%s playlistId=%s", newPullReason, newPullDetails, playlist?.id)
        // With no stored playlist, the callback gets false at once and nothing is queued.
        if (playlist == null) {
            onHandlingComplete(false)
            return
        }
        // true is reported through the queue's onReady callback, so it follows the preparation
        // rather than this call.
        preparePlaylist(playlist, PULL_OWNER) { onHandlingComplete(true) }
    }

    /**
     * Asks the server for the machine's current schedules and screens; the answer is applied by the
     * registered schedule snapshot sync.
     */
    fun sendMachineSyncRequest(playerStatus: String, ctxId: String) {
        // A false result means no requester is registered; this is only logged and the request is
        // not retried.
        if (!ScheduleSnapshotSyncTrigger.request("$ctxId playerStatus=$playerStatus")) {
            Timber.tag(TAG).w("sendMachineSyncRequest: no sync requester registered, ctxId=%s", ctxId)
        }
    }

    /**
     * Checks that every file in the playlist's download plan is already stored locally.
     */
    fun isPlaylistReady(playlist: Playlist): Boolean {
        val fileDownloadPlan = PlaylistFileDownloadPlanner.build(playlist)
        // A plan with blocking errors counts as not ready, even if every listed file is on disk.
        if (fileDownloadPlan.blockingErrors.isNotEmpty()) {
            return false
        }

        // An empty plan is ready without touching the file system.
        if (fileDownloadPlan.files.isEmpty()) {
            return true
        }

        val playlistPath = fileStorageChecker.getPlaylistDirectory(playlist.playlistTitle)
        return areAllDownloadTargetsReady(fileDownloadPlan.files, playlistPath)
    }

    /**
     * Returns the result of currentDownload, or false when the attempt was superseded before its
     * job was registered. Cancelling the caller cancels the download and waits for it before
     * rethrowing.
     */
    private suspend fun downloadItems(playlist: Playlist): Boolean {
        var generation = 0L
        var previousJob: Job? = null
        // While a reset cleanup is pending, wait for it and retry. Otherwise claim a new
        // generation and cancel the active job in the same locked step. For example, with
        // generation 4 active, this call takes 5 and cancels the job of 4.
        while (true) {
            var pendingReset: Job? = null
            synchronized(lifecycleLock) {
                pendingReset = resetCleanupJob
                if (pendingReset == null) {
                    downloadGeneration += 1
                    generation = downloadGeneration
                    previousJob = activeDownloadJob
                    previousJob?.cancel()
                }
            }
            val resetToAwait = pendingReset ?: break
            resetToAwait.join()
        }
        // Wait for the cancelled download to finish before starting the next one.
        previousJob?.join()

        // Started lazily so it only runs once it has been registered as the active download.
        val downloadJob = downloadScope.async(start = CoroutineStart.LAZY) {
            // The generation captured above is passed to currentDownload in a LongRef.
            currentDownload(this, playlist, Ref.LongRef().also { it.element = generation })
        }
        var accepted = false
        // Accepted only if no other downloadItems or resetState changed the generation while the
        // previous job was joined. For example, if this call captured 5 and a reset made it 6, the
        // lazy job is cancelled unstarted and false is returned.
        synchronized(lifecycleLock) {
            if (downloadGeneration == generation) {
                accepted = true
                activeDownloadJob = downloadJob
                isDownloading.set(true)
            }
        }
        if (!accepted) {
            downloadJob.cancel()
            return false
        }

        downloadJob.start()
        try {
            return downloadJob.await()
        } catch (throwable: CancellationException) {
            downloadJob.cancel()
            withContext(NonCancellable) {
                awaitDownload(downloadJob)
            }
            throw throwable
        } finally {
            synchronized(lifecycleLock) {
                // Cleared only if this job is still the registered one, so a newer download that
                // registered meanwhile stays active; isDownloading then follows whatever job
                // remains.
                if (activeDownloadJob === downloadJob) {
                    activeDownloadJob = null
                }
                isDownloading.set(activeDownloadJob != null)
            }
        }
    }

    /**
     * Streams the file with the stored bearer token into "<name>.part", checks its size, then
     * moves it onto the target path and calls onLoad. Any failure throws IOException and leaves no
     * partial file.
     */
    internal suspend fun downloadFile(
        file: File,
        id: String,
        expectedSizeKb: Double,
        onProgress: suspend (Double) -> Unit,
        onLoad: suspend () -> Unit,
    ) {
        val tokenValue = SharedPreferencesManager.getValue("token")
        val request = Request.Builder()
            .url("$serverUrl/api/File/GetFile/$id")
            .addHeader("Authorization", "Bearer $tokenValue")
            .build()

        // The mkdirs result is not checked; a missing directory surfaces later as a failure to
        // open the output stream.
        file.parentFile?.mkdirs()
        // Stream into a sibling partial file and publish only a verified file. client.execute
        // returns Response directly and does not throw on non-2xx HTTP, so the check is explicit.
        val partialFile = File(file.parentFile, "${file.name}.part")
        // A leftover part file from an earlier attempt must be removable, or the download fails
        // before any request is sent.
        if (partialFile.exists() && !partialFile.delete()) {
            throw IOException("Cannot remove stale partial download for fileId=$id")
        }

        try {
            // coroutineScope makes the watcher a child, so this block returns only after the
            // watcher has been cancelled and joined.
            coroutineScope {
                val call = client.newCall(request)
                // OkHttp Call#execute has no coroutine cancellation hook; abort it from a watcher.
                val cancellationWatcher = launch(
                    Dispatchers.Default,
                    start = CoroutineStart.UNDISPATCHED,
                ) {
                    watchCancellation(call)
                }
                try {
                    // Stays -1 until a response arrives, and also when the server sends no length,
                    // since OkHttp reports an unknown length as -1.
                    var expectedResponseBytes = -1L
                    call.execute().use { response ->
                        if (!response.isSuccessful) {
                            throw IOException("Failed to download fileId=$id, httpCode=${response.code}")
                        }
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag")
                                .i("FileLoader.downloadFile.responseOk fileId=$id file=${file.path}")
                        }

                        expectedResponseBytes = response.body!!.contentLength()
                        response.body!!.byteStream().use { inputStream ->
                            FileOutputStream(partialFile).use { outputStream ->
                                val buffer = ByteArray(8 * 1024)
                                var read: Int
                                while (inputStream.read(buffer).also { read = it } != -1) {
                                    // Checked for each chunk, so a cancelled download stops
                                    // between reads.
                                    ensureActive()
                                    outputStream.write(buffer, 0, read)

                                    // Each call reports only this chunk's size in MB, not a
                                    // running total. A full 8192-byte buffer gives 8192 / 1048576
                                    // = 0.0078125.
                                    val readMbs = read.toDouble() / (1024.0 * 1024.0)
                                    onProgress(readMbs)
                                }
                            }
                        }
                    }
                    ensureActive()

                    // The expected size from the playlist wins when positive. Otherwise a positive
                    // Content-Length must match exactly; otherwise any non-empty file passes. For
                    // example, with expectedSizeKb 0 and Content-Length 5000, the part file must
                    // be exactly 5000 bytes.
                    val partialSizeIsValid = if (expectedSizeKb > 0.0) {
                        fileStorageChecker.isFullyDownloaded(partialFile, expectedSizeKb)
                    } else if (expectedResponseBytes > 0L) {
                        partialFile.length() == expectedResponseBytes
                    } else {
                        partialFile.isFile && partialFile.length() > 0L
                    }

                    if (!partialSizeIsValid) {
                        throw IOException(
                            "Downloaded size mismatch for fileId=$id, " +
                                "bytes=${partialFile.length()}, contentLength=$expectedResponseBytes",
                        )
                    }

                    // The previously cached copy is removed first; if that fails, the verified
                    // part file is discarded by the outer finally.
                    if (file.exists() && !file.delete()) {
                        throw IOException("Cannot replace cached file for fileId=$id")
                    }
                    // When the rename fails, the file is copied instead. A part file that then
                    // cannot be deleted is removed again by the outer finally.
                    if (!partialFile.renameTo(file)) {
                        partialFile.copyTo(file, overwrite = true)
                        if (!partialFile.delete()) {
                            Timber.tag(TAG).w("Cannot delete partial file after copy for fileId=%s", id)
                        }
                    }

                    // Called only after the verified file is in place under its final name.
                    onLoad()
                } finally {
                    // Stopped on every path, including failures, so coroutineScope can finish.
                    cancellationWatcher.cancelAndJoin()
                }
            }
        } finally {
            // Removes any part file left by a failed check, an exception or cancellation.
            if (partialFile.exists() && !partialFile.delete()) {
                Timber.tag(TAG).w("Cannot clean partial file for fileId=%s", id)
            }
        }
    }

    /**
     * Sums the same size values that are passed elsewhere as expectedSizeKb and divides by 1024.
     * For example, sizes 2048 and 1024 give 3.0.
     */
    internal fun getTotalFileSize(files: List<PlaylistFile>): Double =
        files.sumOf { it.size } / 1024.0

    internal fun areAllDownloadTargetsReady(
        files: List<PlaylistFile>,
        directory: String,
    ): Boolean =
        files.all { playlistFile ->
            isDownloadedFileReady(
                fileStorageChecker = fileStorageChecker,
                localFile = File(directory, playlistFile.fileName),
                expectedSizeKb = playlistFile.size,
            )
        }

    internal fun logSplitDownloadPlan(
        playlist: Playlist,
        splitItems: List<PlaylistItem>,
        legacyFileCount: Int,
        splitFileCount: Int,
        localFileCount: Int,
        rssFileCount: Int,
        selectedFiles: List<PlaylistFile>,
    ) {
        // Playlists without split items produce no log line.
        if (splitItems.isEmpty()) return

        // Counts links outside shared-folder splits that carry a fileId but no attached file. For
        // example, links (fileId "a", file null) and (fileId "b", file present) give 1.
        val hydratedLinksMissingFiles =
            splitItems
                .filterNot(SplitPlaylistPolicy::isSharedFolderSplit)
                .sumOf { item ->
                    item.playlistItemLinks.count { link ->
                        !link.fileId.isNullOrBlank() && link.file == null
                    }
                }
        // Prefers the attached file's id over the link's fileId; a link with neither contributes
        // null.
        val splitLaneFileIds =
            splitItems.associate { item ->
                item.id to item.playlistItemLinks.map { link -> link.file?.id ?: link.fileId }
            }
        val sharedFolderSplits = splitItems.filter(SplitPlaylistPolicy::isSharedFolderSplit)
        // Each lane is logged as "index:sourceKey:fileCount", for example "0:<key>:3" for the
        // first link mapped to three files.
        val sharedFolderLaneMapping =
            sharedFolderSplits.associate { item ->
                item.id to
                    item.playlistItemLinks.mapIndexed { index, link ->
                        val sourceKey = SharedFolderSplitMapper.sourceKey(link.link)
                        val fileCount = SharedFolderSplitMapper.filesForLane(item, link).size
                        "$index:$sourceKey:$fileCount"
                    }
            }
        val sharedFolderUnmatchedFileIds =
            sharedFolderSplits.associate { item ->
                item.id to SharedFolderSplitMapper.unmatchedFiles(item).map { file -> file.id }
            }
        Timber.tag(SPLIT_PLAYBACK_TAG).i(
            "event=download_plan playlistId=%s splitItemIds=%s legacyFiles=%s " +
                "splitLaneFiles=%s missingHydratedFileLanes=%s localFiles=%s rssFiles=%s " +
                "uniqueFiles=%s splitLaneFileIds=%s sharedFolderMappings=%s unmatchedSharedFolderFiles=%s",
            playlist.id,
            splitItems.map { item -> item.id },
            legacyFileCount,
            splitFileCount,
            hydratedLinksMissingFiles,
            localFileCount,
            rssFileCount,
            selectedFiles.size,
            splitLaneFileIds,
            sharedFolderLaneMapping,
            sharedFolderUnmatchedFileIds,
        )
    }

    internal fun logSplitDownloadState(
        eventName: String,
        playlist: Playlist,
        splitItems: List<PlaylistItem>,
        expectedDownloadTargets: Int,
        readyDownloadTargets: Int,
    ) {
        // As in logSplitDownloadPlan, nothing is logged without split items.
        if (splitItems.isEmpty()) return

        Timber.tag(SPLIT_PLAYBACK_TAG).i(
            "event=%s playlistId=%s splitItemIds=%s downloadedFiles=%s totalFiles=%s",
            eventName,
            playlist.id,
            splitItems.map { item -> item.id },
            readyDownloadTargets,
            expectedDownloadTargets,
        )
    }

    internal suspend fun setUploadingStatusIfCurrent(
        generation: Long,
        playlist: Playlist,
    ): Boolean =
        withContext(Dispatchers.IO) {
            synchronized(lifecycleLock) {
                if (downloadGeneration != generation) {
                    return@withContext false
                }

                val currentStatus = SharedPreferencesManager.getScreenContentStatus()
                // The previous status is saved only when it is not already Uploading, so repeated
                // claims keep the last real status. Playing stays saved after a second claim.
                if (currentStatus != ScreenContentStatus.Uploading) {
                    SharedPreferencesManager.savePreviousScreenContentStatus(currentStatus)
                }
                SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Uploading)
                uploadingStatusOwner = generation
                true
            }
        }

    /**
     * Throws CancellationException for a superseded generation, so coroutine code treats it like
     * an ordinary cancellation rather than a failure.
     */
    internal suspend fun ensureGenerationCurrent(generation: Long) {
        currentCoroutineContext().ensureActive()
        val isCurrent = synchronized(lifecycleLock) {
            downloadGeneration == generation
        }
        if (!isCurrent) {
            throw CancellationException("Download generation $generation was superseded")
        }
    }

    internal suspend fun restoreUploadingStatusIfOwned(
        playlist: Playlist,
        generation: Long,
    ) {
        // NonCancellable lets the restore run even while the calling download is being cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            synchronized(lifecycleLock) {
                if (uploadingStatusOwner != generation) return@withContext

                // If something else already moved the status off Uploading, it is left as is and
                // only ownership is released.
                if (SharedPreferencesManager.getScreenContentStatus() == ScreenContentStatus.Uploading) {
                    val restoreStatus = resolveStatusAfterDownload()
                    SharedPreferencesManager.saveScreenContentStatus(restoreStatus)
                }
                uploadingStatusOwner = null
            }
        }
    }

    /**
     * Returns the saved previous status unless it is Uploading. In that case it returns Waiting
     * only when the schedule flag is explicitly false and no playlist is playing, and Playing
     * otherwise.
     */
    private fun resolveStatusAfterDownload(): ScreenContentStatus {
        val previousStatus = SharedPreferencesManager.getPreviousScreenContentStatus()
        if (previousStatus != ScreenContentStatus.Uploading) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "FileLoader.resolveStatusAfterDownload returning previousStatus=$previousStatus",
                )
            }
            return previousStatus
        }

        val resolvedStatus =
            if (SharedPreferencesManager.getIsSchedulePlaying() == false &&
                SharedPreferencesManager.getPlayingPlaylist() == null
            ) {
                ScreenContentStatus.Waiting
            } else {
                ScreenContentStatus.Playing
            }
        return resolvedStatus
    }

    fun resetState() {
        preparationQueue.clear()
        var replacementGeneration = 0L
        var jobToCancel: Job? = null
        var previousReset: Job? = null
        // Created lazily before taking the lock so it can be published inside the lock. Its
        // captured variables are assigned under the lock before start() lets it run.
        val cleanupJob = downloadScope.launch(start = CoroutineStart.LAZY) {
            resetCleanup(previousReset, jobToCancel, replacementGeneration)
        }
        synchronized(lifecycleLock) {
            // Bumping the generation makes any in-flight downloadItems fail its acceptance check
            // and makes ensureGenerationCurrent throw for the old download.
            downloadGeneration += 1
            replacementGeneration = downloadGeneration
            previousReset = resetCleanupJob
            jobToCancel = activeDownloadJob
            activeDownloadJob = null
            // Publish the cleanup barrier before cancelling, so a new download waits for it.
            resetCleanupJob = cleanupJob
            jobToCancel?.cancel()
        }
        // Started only after the barrier and the cancellation are published, so it always sees the
        // values set in the lock.
        cleanupJob.start()
    }

    /**
     * Waits for the reset before it, then for the cancelled download, and restores a status that the
     * cancelled download left on Uploading; the barrier is lifted unless a newer reset replaced it.
     */
    private suspend fun resetCleanup(
        previousReset: Job?,
        jobToCancel: Job?,
        replacementGeneration: Long,
    ) {
        // The whole cleanup runs under NonCancellable, so the barrier is not left set by a
        // cancelled scope.
        withContext(NonCancellable) {
            // Resets complete in order; each one waits for the cleanup it replaced.
            previousReset?.join()
            jobToCancel?.cancelAndJoin()
            synchronized(lifecycleLock) {
                // Restores any leftover Uploading status regardless of which generation owned it,
                // since the owner's own restore may never run after cancellation.
                if (uploadingStatusOwner != null &&
                    SharedPreferencesManager.getScreenContentStatus() == ScreenContentStatus.Uploading
                ) {
                    SharedPreferencesManager.saveScreenContentStatus(resolveStatusAfterDownload())
                }
                uploadingStatusOwner = null
                // Lifts the barrier only if no newer reset or download changed the generation;
                // when a newer reset exists, its own cleanup clears the barrier later.
                if (downloadGeneration == replacementGeneration) {
                    resetCleanupJob = null
                }
            }
        }
    }
}
