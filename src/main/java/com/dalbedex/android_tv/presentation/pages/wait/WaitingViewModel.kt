/*
 * Drives the waiting screen. It collects download states from ProgressReporter and turns them into
 * progress, completed or idle UI states, and it watches the assigned-playlist preferences. When an
 * assigned-playlist key changes, an atomic revision counter is bumped and a re-read is queued on a
 * conflated channel. A background loop parses the stored playlist and applies the result on the
 * main thread, but only if the revision and stored key are still unchanged. A finished download is
 * checked against the stored prepared assignment before it may start delayed playback or change
 * the screen status.
 */
package com.dalbedex.android_tv.presentation.pages.wait

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.DownloadState
import com.dalbedex.android_tv.client.services.PlaylistPreparationSnapshot
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.playlistDownload.progress.ProgressReporter
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.repository.IAppUserFlow

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

import timber.log.Timber

class WaitingViewModel(
    private val appUserFlow: IAppUserFlow,
    private val progressReporter: ProgressReporter,
) : ViewModel(), SharedPreferencesManager.ValueChangeListener {
    /**
     * Starts as IDLE and is written only from main-thread code paths in this class.
     */
    private val _uiState = MutableStateFlow<WaitingUiState>(WaitingUiState.IDLE)
    val uiState: StateFlow<WaitingUiState> = _uiState.asStateFlow()

    /**
     * Bumped by every refresh request. A CachedAssignment or completion captured under an older
     * revision counts as stale, so results computed before a preference change are never applied.
     */
    private val assignmentRevision = AtomicLong()
    /**
     * With a conflated buffer, refresh requests that arrive while the observer is busy collapse
     * into one pending item. The loop then reads the latest preferences once instead of once per
     * change.
     */
    private val assignmentRefreshes = Channel<Unit>(Channel.CONFLATED)
    /**
     * Keeps the last download state so that a Progress dropped before an assignment was loaded can
     * be replayed after observeAssignment caches one.
     */
    private var latestDownloadState: DownloadState? = null
    /**
     * Stays null until the first refresh has been applied, and showProgress ignores progress until
     * then.
     */
    private var cachedAssignment: CachedAssignment? = null

    init {
        // Registers the listener first so that preference changes during startup already bump the
        // revision. The first refresh request is buffered by the channel even before the loop
        // receives it.
        addPrefListener()
        observeAssignment()
        refreshAssignmentLabel()
        observeDownload()
    }

    private fun observeDownload() {
        viewModelScope.launch {
            // collectLatest cancels the handling of the previous state when a new one arrives. A
            // newer state during the 1.5 s pause or the validation therefore abandons that
            // Completed handling.
            progressReporter.downloadState.collectLatest { state ->
                latestDownloadState = state
                when (state) {
                    is DownloadState.Progress -> showProgress(state)
                    is DownloadState.Completed -> {
                        val playlist = state.playlist
                        val title = playlist?.playlistTitle

                        delay(1_500)
                        // The preference read and JSON parsing run off the main thread. A null
                        // result means the completed playlist does not match the stored prepared
                        // assignment, so the label is re-derived from preferences instead.
                        val completion = withContext(Dispatchers.Default) {
                            validateCompletion(playlist)
                        } ?: run {
                            refreshAssignmentLabel()
                            return@collectLatest
                        }
                        // Checked again on the main thread because the revision or stored key may
                        // have changed while validation ran.
                        if (!isCurrentAssignment(completion)) {
                            refreshAssignmentLabel()
                            return@collectLatest
                        }

                        val isDelayedStart = SharedPreferencesManager.getIsPlaylistStartDelayed()

                        // With a title and a delayed start, Completed is shown and the coordinator
                        // is handed the playlist after one more currency check. Without delayed
                        // start, the status switches to Waiting only if the coordinator does not
                        // keep current playback.
                        if (!title.isNullOrBlank()) {
                            if (isDelayedStart) {
                                _uiState.value = WaitingUiState.Completed(title)
                                withContext(Dispatchers.Default) {
                                    if (isCurrentAssignment(completion)) {
                                        PlaybackStateCoordinator.completeDelayedStart(
                                            requireNotNull(playlist),
                                        )
                                    }
                                }
                            } else if (!PlaybackStateCoordinator.shouldKeepCurrentPlaybackAfterDownload()) {
                                _uiState.value = WaitingUiState.Completed(title)
                                SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
                            }
                        } else {
                            if (!PlaybackStateCoordinator.shouldKeepCurrentPlaybackAfterDownload()) {
                                SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
                            }
                            _uiState.value = WaitingUiState.IDLE
                        }
                    }
                    is DownloadState.Error -> {
                        // Errors are only logged and leave the current UI state unchanged.
                        Timber.tag(TAG).e("Download error occurred")
                        TestLog.e(message = "WaitingViewModel.observeDownload.error ${state.message}")
                    }
                }
            }
        }
    }

    /**
     * For example, 250 of 1000 MB gives 25. A zero or negative total gives 0 rather than dividing
     * by it.
     */
    private fun calculateProgress(totalSizeMb: Double, downloadedSize: Double): Int {
        return if (totalSizeMb > 0) {
            ((downloadedSize / totalSizeMb) * 100).toInt()
        } else {
            0
        }
    }

    private fun showProgress(progress: DownloadState.Progress) {
        val assignment = cachedAssignment ?: return
        // Progress is dropped when the cached assignment is from an older revision or when its
        // context does not accept the progress session.
        if (
            assignment.revision != assignmentRevision.get() ||
            assignment.context?.accepts(progress.session) != true
        ) {
            return
        }
        val value = calculateProgress(
            totalSizeMb = progress.totalSizeMb,
            downloadedSize = progress.downloadedSizeMb,
        )

        _uiState.value = WaitingUiState.Loading(
            playlistTitle = progress.playlistTitle,
            downloadedSizeMb = progress.downloadedSizeMb,
            totalSizeMb = progress.totalSizeMb,
            totalFiles = progress.totalFiles,
            downloadedFiles = progress.downloadedFiles,
            progress = value
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "WaitingViewModel.observeDownload.progress title=${progress.playlistTitle} " +
                    "downloadedFiles=${progress.downloadedFiles} totalFiles=${progress.totalFiles} " +
                    "downloadedSizeMb=${progress.downloadedSizeMb} totalSizeMb=${progress.totalSizeMb} progress=$value",
            )
        }
    }

    /** Bumps the assignment revision and queues a re-read of the stored assignment. */
    private fun refreshAssignmentLabel() {
        assignmentRevision.incrementAndGet()
        assignmentRefreshes.trySend(Unit)
    }

    private fun observeAssignment() {
        // The loop runs for the lifetime of viewModelScope and handles one queued refresh at a
        // time.
        viewModelScope.launch(Dispatchers.Default) {
            var lastKey: AssignmentKey? = null
            var lastContext: AssignmentDownloadContext? = null
            for (ignored in assignmentRefreshes) {
                // The revision is read before the key, so a bump that happens during the read
                // makes this result fail isCurrentAssignment later.
                val revision = assignmentRevision.get()
                val key = readAssignmentKey()
                // The JSON is parsed only when either stored string changed. Otherwise the
                // previous context, possibly null, is reused.
                if (key != lastKey) {
                    lastContext = loadAssignmentContext(key)
                }
                lastKey = key
                val assignment = CachedAssignment(
                    revision = revision,
                    key = key,
                    context = lastContext,
                )
                // The assignment is applied on the main thread only if it is still current. The
                // last Progress is then replayed, since it may have been dropped while no
                // assignment was cached.
                withContext(Dispatchers.Main.immediate) {
                    if (!isCurrentAssignment(assignment)) return@withContext
                    cachedAssignment = assignment
                    showAssignmentLabel(assignment.context)
                    (latestDownloadState as? DownloadState.Progress)?.let(::showProgress)
                }
            }
        }
    }

    private fun showAssignmentLabel(assigned: AssignmentDownloadContext?) {
        // An unprepared or missing context gives IDLE. A prepared one gives Completed with its
        // title unless the coordinator keeps current playback, in which case the state is left
        // unchanged.
        if (assigned?.prepared != true) {
            _uiState.value = WaitingUiState.IDLE
        } else if (!PlaybackStateCoordinator.shouldKeepCurrentPlaybackAfterDownload()) {
            val title = assigned.title?.takeIf(String::isNotBlank)
            _uiState.value = if (title != null) {
                WaitingUiState.Completed(title)
            } else {
                WaitingUiState.IDLE
            }
        }
    }

    private fun loadAssignmentContext(key: AssignmentKey): AssignmentDownloadContext? {
        // A parse or construction failure is logged and yields null, which callers treat as no
        // usable assignment.
        return runCatching {
            Gson().fromJson(key.playlistJson, Playlist::class.java)
                ?.let { playlist -> AssignmentDownloadContext.from(playlist, key.readySignature) }
        }.onFailure {
            Timber.tag(TAG).e(it, "Unable to read the assigned playlist")
        }.getOrNull()
    }

    /**
     * The completion passes only if the stored context is prepared and matches the playlist's id
     * and preparation signature. It also has to be current at the moment of checking.
     */
    private fun validateCompletion(playlist: Playlist?): CachedAssignment? {
        if (playlist == null) return null
        val key = readAssignmentKey()
        val context = loadAssignmentContext(key) ?: return null
        if (
            !context.prepared ||
            context.playlistId != playlist.id ||
            context.signature != PlaylistPreparationSnapshot.signature(playlist)
        ) {
            return null
        }
        return CachedAssignment(
            revision = assignmentRevision.get(),
            key = key,
            context = context,
        ).takeIf(::isCurrentAssignment)
    }

    private fun readAssignmentKey(): AssignmentKey {
        // The lock is on the SharedPreferencesManager object, so the two values are read as a pair
        // relative to any writer that holds the same lock.
        return synchronized(SharedPreferencesManager) {
            AssignmentKey(
                SharedPreferencesManager.getValue(AssignedPlaylist),
                SharedPreferencesManager.getValue(AssignedPlaylistReadySignature),
            )
        }
    }

    private fun isCurrentAssignment(assignment: CachedAssignment): Boolean {
        // Current means that no refresh has been requested since the revision was captured and
        // that both stored strings still equal the captured key.
        return assignment.revision == assignmentRevision.get() &&
            assignment.key == readAssignmentKey()
    }

    private fun addPrefListener() {
        SharedPreferencesManager.trackValuesChanges(
            arrayOf(
                IsAssignedPlaylist,
                IdAssignedPlaylist,
                AssignedPlaylist,
                AssignedPlaylistReadySignature,
                IsPending,
                ScreenContentStatusKey,
            ),
            this
        )
    }

    /**
     * Assignment keys trigger a refresh directly on the calling thread, since trySend and the
     * atomic counter can be used from any thread. The other handled keys are processed on the main
     * thread.
     */
    override fun onValueChanged(key: String, newValue: String) {
        when (key) {
            AssignedPlaylist,
            IdAssignedPlaylist,
            AssignedPlaylistReadySignature -> {
                refreshAssignmentLabel()
                return
            }
        }
        viewModelScope.launch(Dispatchers.Main.immediate) {
            when (key) {
                IsAssignedPlaylist -> handlePlaylistAssigned(newValue)
                ScreenContentStatusKey -> handleScreenStatus(newValue)
            }
        }
    }

    private fun handlePlaylistAssigned(newValue: String) {
        // The flag is reset as soon as it turns true. The resulting change notification arrives
        // with "false" and does nothing.
        if (newValue.toBoolean()) {
            SharedPreferencesManager.saveIsPlaylistAssigned(false)
        }
    }

    private fun handleScreenStatus(newValue: String) {
        // Only Playing reacts: it shows StartDemonstration and navigates to the demonstration
        // page. Every other status is ignored.
        when (ScreenContentStatus.fromName(newValue)) {
            ScreenContentStatus.Playing -> {
                _uiState.value = WaitingUiState.StartDemonstration
                appUserFlow.movedTo(AppPages.Demonstration)
            }
            else -> {}
        }
    }

    fun updateToken(){
        // The token update runs on the IO dispatcher and is cancelled with viewModelScope.
        viewModelScope.launch(Dispatchers.IO){
            ServerInteractionProvider.updateToken()
        }
    }


    override fun onCleared() {
        // The listener is removed so the preferences manager no longer calls back into a cleared
        // view model. viewModelScope cancellation ends the coroutines.
        removePrefListener()
        super.onCleared()
    }

    private fun removePrefListener() {
        SharedPreferencesManager.removeValuesChangeListener(
            arrayOf(
                IsAssignedPlaylist,
                IdAssignedPlaylist,
                AssignedPlaylist,
                AssignedPlaylistReadySignature,
                IsPending,
                ScreenContentStatusKey,
            ),
            this
        )
    }

    /**
     * Data-class equality over both stored strings is what observeAssignment and
     * isCurrentAssignment use to detect changes.
     */
    private data class AssignmentKey(
        val playlistJson: String,
        val readySignature: String,
    )

    /**
     * The revision ties a loaded context to the refresh it was computed for.
     */
    private data class CachedAssignment(
        val revision: Long,
        val key: AssignmentKey,
        val context: AssignmentDownloadContext?,
    )

    companion object {
        private const val TAG = "WaitingViewModel"

        // Preference keys observed by this view model
        private const val IsAssignedPlaylist = "isAssignedPlaylist"
        private const val IdAssignedPlaylist = "idAssignedPlaylist"
        private const val AssignedPlaylist = "AssignedPlaylist"
        private const val AssignedPlaylistReadySignature = "assigned_playlist_ready_signature"
        private const val IsPending = "isPending"
        private const val ScreenContentStatusKey = "screen_content_status"
    }
}
