/*
 * Runs playlist playback for the display screen. It reads the wanted playlist from
 * SharedPreferencesManager: a running schedule first, then the playing playlist, then the assigned
 * one. It waits until FileLoader reports the files ready, then turns the items into PlaybackState
 * values that the screen shows one at a time, or as one MediaItem list when every item is a video
 * and the transition is Cut. Navigation, error skips and split timeouts run as coroutines, and a
 * result is dropped when its generation counter no longer matches. A reconcile loop, which runs
 * only between onPlaybackScreenStarted and onPlaybackScreenStopped, retries until the applied
 * playlist signature matches the wanted one. Foreground items supply an RSS ticker and a clock or
 * countdown overlay, and preference changes arrive through a listener that is registered in init
 * and removed in onCleared.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.client.enumerations.MaxAge
import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import com.dalbedex.android_tv.client.models.ClockFormat
import com.dalbedex.android_tv.client.models.ClockPosition
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.ScrollDirection
import com.dalbedex.android_tv.client.models.TimerConfig
import com.dalbedex.android_tv.client.models.TimerType
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItem
import com.dalbedex.android_tv.client.saLogic.playListPlayer.toPlaybackItems
import com.dalbedex.android_tv.client.saLogic.playListPlayer.pathToFile
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItemState
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItemType
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.timerDispatcher.TimerEventDispatcher
import com.dalbedex.android_tv.data.convertors.DurationConverter
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import java.io.File
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import timber.log.Timber

/**
 * The class exposes read-only StateFlows for the screen and also acts as the preference listener,
 * so onValueChanged is the entry point for remote commands such as next, back and status changes.
 */
class DemonstrationViewModel(
    private val appUserFlow: IAppUserFlow,
    internal val timerEventsDispatcher: TimerEventDispatcher,
    internal val fileLoader: FileLoader,
) : ViewModel(), SharedPreferencesManager.ValueChangeListener {
    /**
     * Holds the timer that advances after an item's display time, or the split parent timeout. It
     * is cancelled whenever a new item or playlist starts, so that an old timer cannot skip the
     * new item.
     */
    private var delayJob: Job? = null
    /**
     * rssPollingJob and currentPollingUrl are read and written together under pollingMutex, so
     * that start and stop cannot interleave and leave a job running for a URL that is no longer
     * recorded.
     */
    private var rssPollingJob: Job? = null
    private var currentPollingUrl: String? = null
    private val pollingMutex = Mutex()
    /**
     * Set by handleOneTime while a lead or non-lead subset plays. When playNext reaches that
     * subset's last index, it restores the full playlist.
     */
    private var isOneTime = false
    /**
     * Every item sorted by position, including Foreground and non-lead items. _playlist holds only
     * the filtered subset that is actually shown, so one-time filtering and lookups by path search
     * this list instead.
     */
    private var fullPlaylist: List<PlaybackItem> = emptyList()
    /**
     * An index into _playlist.value, not into fullPlaylist. playItem sets it only once its
     * coroutine starts.
     */
    internal var currentPosition = 0
    /**
     * True when the playlist has a Foreground item with RSS settings. In that case the ticker
     * stays fixed to that item, and playItem no longer refreshes RSS for each item.
     */
    private var hasForegroundItem = false

    /**
     * One hour, that is 3,600,000 milliseconds.
     */
    internal val rssPollingInterval = TimeUnit.HOURS.toMillis(1)
    /**
     * Feeds timerState through flatMapLatest. Assigning a new value cancels the previous clock or
     * countdown flow and starts the one for the new config; null hides the overlay.
     */
    private val _timerConfig = MutableStateFlow<TimerConfig?>(null)

    internal val _playlist = MutableStateFlow<List<PlaybackItem>>(emptyList())
    val playlist: StateFlow<List<PlaybackItem>> = _playlist.asStateFlow()

    internal val _playbackState = MutableStateFlow<PlaybackState>(PlaybackState.IDLE)
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the upstream timer alive for 5 seconds after the last collector
     * leaves, so a brief re-attach of the UI does not restart a running countdown. Collectors see
     * a default TimerUiState until the first emission.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val timerState: StateFlow<TimerUiState> = _timerConfig.flatMapLatest { cfg ->
        handleTimerLogic(cfg)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TimerUiState())

    /**
     * A SharedFlow with no replay and no buffer. With no subscriber an emitted file is dropped,
     * and with subscribers emit suspends until each has taken the value.
     */
    internal val _nextItemToPrepare = MutableSharedFlow<File>()
    val nextItemToPrepare: SharedFlow<File> = _nextItemToPrepare.asSharedFlow()

    private val _transitionState = MutableStateFlow(TransitionEffect.Cut)
    val transitionState: StateFlow<TransitionEffect> = _transitionState.asStateFlow()

    private val _rssState = MutableStateFlow<RssState>(RssState.Idle)
    val rssState: StateFlow<RssState> = _rssState.asStateFlow()

    /**
     * Starts from the stored rotation mode. After that it changes only through the "rotation"
     * preference key.
     */
    private val _rotationMode = MutableStateFlow(SharedPreferencesManager.rotationMode)
    val rotationMode: StateFlow<ScreenRotationMode> = _rotationMode.asStateFlow()

    private var playItemJob: Job? = null
    private var errorDelayJob: Job? = null
    /**
     * The single reconcile loop. reconcilePlaylistPlayback will not start a second loop while this
     * job is active.
     */
    private var reconcilePlaylistJob: Job? = null
    /**
     * The signature of the snapshot that initializePlaylist last applied completely. Null means
     * nothing is applied, or the last application was invalidated, so the next reconcile applies
     * again.
     */
    private var appliedPlaylistSignature: String? = null
    private var retrievePlaylistJob: Job? = null
    /**
     * Reconcile attempts run while holding this lock, so they do not overlap any other work that
     * holds it.
     */
    internal val retrievePlaylistMutex = Mutex()
    /**
     * Bumped for each retrieval request. The request passes the value it got after its bump on to
     * retrievePlaylistLocked, so later requests can be told apart from earlier ones.
     */
    internal var retrievePlaylistRequestGeneration = 0L
    /**
     * Bumped by invalidatePlayItemRequest. playItem and goToNextAfterError capture it and abandon
     * their work when it has changed, for example when the user pressed next while a file lookup
     * was still running.
     */
    private var playItemRequestGeneration = 0L
    /**
     * Copied from the playlist in initializePlaylist. Only this class can change it.
     */
    var fitToVideoSize: Boolean = false
        private set
    /**
     * The gate for reconcilePlaylistPlayback. While it is false, no reconcile loop starts.
     */
    private var playbackScreenStarted = false

    init {
        Timber.tag(TAG).d("init() called")
        // The listener is registered before the first retrieval, so that status changes made while
        // the retrieval runs are still handled.
        addPrefListener()
        retrievePlaylist()
    }

    override fun onCleared() {
        super.onCleared()
        // The listener must be removed explicitly. Otherwise SharedPreferencesManager keeps a
        // reference to this cleared instance and keeps calling it.
        removePrefListener()
    }

    fun onPlaybackScreenStarted() {
        // The flag must be set before the call, because reconcilePlaylistPlayback returns at once
        // while it is false.
        playbackScreenStarted = true
        reconcilePlaylistPlayback("screen-start")
    }

    fun onPlaybackScreenStopped() {
        playbackScreenStarted = false
        // Calls retainPreparationOwners with an empty set for the "playback" owner, then stops the
        // reconcile loop so it does not keep preparing files for a screen that is gone.
        fileLoader.retainPreparationOwners("playback", emptySet())
        reconcilePlaylistJob?.cancel()
        reconcilePlaylistJob = null
    }

    fun reconcilePlaylistPlayback(reason: String) {
        // Returns when the screen is not started or a loop already runs. Calls made from inside
        // initializePlaylist during a reconcile therefore do nothing, and the running loop handles
        // the retry.
        if (!playbackScreenStarted || reconcilePlaylistJob?.isActive == true) return
        // Loops until reconcileOnce reports that nothing is left to do. After a retry answer it
        // waits PLAYBACK_RECONCILE_RETRY_MS (1 second) and tries again.
        reconcilePlaylistJob = viewModelScope.launch {
            while (isActive) {
                // The lock is held only for one attempt, not for the delay, so other holders of
                // retrievePlaylistMutex can run between retries.
                val shouldRetry = retrievePlaylistMutex.withLock {
                    try {
                        reconcileOnce(reason)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that cancelling the job actually stops the
                        // loop; the catch below would otherwise swallow it.
                        throw error
                    } catch (error: Exception) {
                        TestLog.e(error, "PLAYBACK_RECONCILE_FAILED reason=$reason")
                        // Any other failure, for example malformed schedule JSON in preferences,
                        // is logged and treated as "retry in a second" instead of ending the loop.
                        true
                    }
                }
                if (!shouldRetry) break
                delay(PLAYBACK_RECONCILE_RETRY_MS)
            }
        }
    }

    /**
     * Returns true when the loop should try again later and false when it should stop. It stops
     * when reconcile is not allowed, when there is no wanted playlist, or when the wanted
     * signature is already applied. It retries when the wanted playlist changed during the
     * readiness check, when files are still being prepared, or when applying did not make the
     * signatures match.
     */
    private suspend fun reconcileOnce(reason: String): Boolean {
        if (!canReconcilePlayback()) return false
        val desired = readDesiredPlaylistSnapshot() ?: return false
        if (appliedPlaylistSignature == desired.signature) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "PLAYBACK_RECONCILE_CURRENT reason=$reason playlistId=${desired.playlist.id}"
                )
            }
            return false
        }
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "PLAYBACK_RECONCILE_MISMATCH reason=$reason playlistId=${desired.playlist.id} " +
                    "scheduleId=${desired.scheduleId}"
            )
        }
        // The readiness check may touch disk, so it runs on the IO dispatcher. Preferences can
        // change while it suspends, which is why both the permission and the snapshot are read
        // again right after it.
        val isDesiredPlaylistReady = withContext(Dispatchers.IO) { playlistReadyCheck(this@DemonstrationViewModel, desired) }
        if (!canReconcilePlayback()) return false
        val currentDesired = readDesiredPlaylistSnapshot()
        // The wanted playlist changed during the check, so this result is stale. Returning true
        // makes the next loop pass evaluate the new one.
        if (currentDesired?.signature != desired.signature) return true
        if (!isDesiredPlaylistReady) {
            // Starts file preparation for the "playback" owner and retries. The loop keeps polling
            // every second until the files are ready or the wanted playlist changes.
            fileLoader.preparePlaylist(desired.playlist, "playback")
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "PLAYBACK_RECONCILE_WAITING_FILES reason=$reason " +
                        "playlistId=${desired.playlist.id}"
                )
            }
            return true
        }
        initializePlaylist(desired.playlist, desired.scheduleId)
        // initializePlaylist returns early without setting appliedPlaylistSignature when it is
        // superseded or files are missing. The signature then still differs, and this return value
        // is what schedules the retry.
        return canReconcilePlayback() &&
            readDesiredPlaylistSnapshot()?.signature != appliedPlaylistSignature
    }

    /**
     * Feeds four stored values into canReconcilePlaylistPlayback: current status, previous status,
     * playback source and the delayed-start flag.
     */
    private fun canReconcilePlayback(): Boolean = canReconcilePlaylistPlayback(
        status = SharedPreferencesManager.screenContentStatus,
        previousStatus = SharedPreferencesManager.previousScreenContentStatus,
        source = SharedPreferencesManager.playbackSource,
        delayedStart = SharedPreferencesManager.isPlaylistStartDelayed,
    )

    /**
     * A running schedule wins, and a blank stored schedule yields null. Otherwise the playing
     * playlist is used, falling back to the assigned one. playbackSource is copied into the
     * snapshot, so a change of source alone also changes what counts as current.
     */
    private fun readDesiredPlaylistSnapshot(): PlaylistPlaybackSnapshot? {
        val authority = SharedPreferencesManager.playbackSource
        return if (SharedPreferencesManager.isSchedulePlaying) {
            val raw = SharedPreferencesManager.getValue("SchedulePlayList")
            if (raw.isBlank()) {
                null
            } else {
                // Gson throws on malformed JSON. Inside reconcileOnce that exception is caught and
                // retried.
                val schedule = Gson().fromJson(raw, Schedule::class.java)
                PlaylistPlaybackSnapshot(
                    playlist = schedule.playlist,
                    playbackStartAuthority = authority,
                    scheduleId = schedule.id,
                )
            }
        } else {
            val playlist = SharedPreferencesManager.playingPlaylist
                ?: SharedPreferencesManager.assignedPlaylist
            playlist?.let {
                PlaylistPlaybackSnapshot(
                    playlist = it,
                    playbackStartAuthority = authority,
                    scheduleId = null,
                )
            }
        }
    }

    /**
     * Main.immediate runs the body inline when called on the main thread. The reconcile loop is
     * stopped first so it cannot apply a playlist while the new retrieval runs.
     */
    fun retrievePlaylist(forceStop: Boolean = false) {
        Timber.tag(TAG).d("retrievePlaylist() called. forceStop = $forceStop")
        viewModelScope.launch(Dispatchers.Main.immediate) {
            reconcilePlaylistJob?.cancel()
            reconcilePlaylistJob = null
            // The counter is bumped and the old job cancelled before the new launch, so at most
            // one retrieval job is recorded. The new job receives its own generation together with
            // forceStop.
            retrievePlaylistRequestGeneration += 1L
            val requestGeneration = retrievePlaylistRequestGeneration
            retrievePlaylistJob?.cancel()
            retrievePlaylistJob = viewModelScope.launch(Dispatchers.Main.immediate) {
                retrievePlaylistLocked(this@DemonstrationViewModel, requestGeneration, forceStop)
            }
        }
    }

    /**
     * Returns quietly when no schedule is stored. Otherwise it applies the schedule's embedded
     * playlist and tags it with the schedule id, so its signature differs from the same playlist
     * played without a schedule.
     */
    internal suspend fun handleSchedulePlaylist() {
        Timber.tag(TAG).d("handleSchedulePlaylist() called.")
        val sharedSchedulePlaylist = SharedPreferencesManager.getValue("SchedulePlayList")
        if (sharedSchedulePlaylist.isEmpty()) {
            Timber.tag(TAG).w("sharedSchedulePlaylist is empty")
            return
        }
        // The log line below sorts items by id for readability only. Playback order comes from
        // position in initializePlaylist.
        val schedule: Schedule =
            Gson().fromJson(sharedSchedulePlaylist, object : TypeToken<Schedule>() {}.type)
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "DemonstrationViewModel.handleSchedulePlaylist parsed schedule=${TestLog.scheduleSummary(schedule)}"
            )
        }

        Timber.tag(TAG).i(
            "handleSchedulePlaylist(): scheduleId=${schedule.id}, " +
                    "playlistId=${schedule.playlistId}, items=${schedule.playlist.playlistItems.sortedBy { it.id }}"
        )

        initializePlaylist(schedule.playlist, schedule.id)
    }

    /**
     * Cancels timers, the current item request and any split state, then stores Waiting as both
     * the current and the previous screen status.
     */
    internal fun handleForceStop() {
        Timber.tag(TAG).d("handleForceStop() called.")
        cancelPlaybackWork("force-stop")
        SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
        SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Waiting)
    }

    /**
     * Uses the playing playlist when one exists. Otherwise it saves the assigned playlist as the
     * playing one, so later reads and snapshots find it, and applies that. With neither present it
     * only logs.
     */
    internal suspend fun handlePlayingPlaylist() {
        Timber.tag(TAG).d("handleNormalPlaylist() called.")

        val playingPlaylist = SharedPreferencesManager.playingPlaylist
        when {
            playingPlaylist != null -> {
                initializePlaylist(playingPlaylist)
            }

            else -> {
                Timber.tag(TAG).w("Playing playlist is empty")
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "DemonstrationViewModel.handlePlayingPlaylist playing playlist empty, checking assigned fallback"
                    )
                }
                val assignedPlaylist = SharedPreferencesManager.assignedPlaylist

                if (assignedPlaylist != null) {
                    SharedPreferencesManager.savePlayingPlaylist(assignedPlaylist)
                    initializePlaylist(assignedPlaylist)
                } else {
                    Timber.tag(TAG).w("Assigned playlist is empty too")
                    return
                }
            }
        }
    }

    /**
     * Applies a playlist in stages and checks between suspensions that it is still the wanted one.
     * It returns early, handing over to the reconcile loop, when superseded or when files are
     * missing. On success it resets the item state, sets up the RSS ticker and the timer,
     * publishes the item list and starts playback. Only a run that reaches markPlaylistApplied
     * records the signature.
     */
    private suspend fun initializePlaylist(
        playlist: Playlist,
        scheduleId: Int? = null,
    ) {
        val incomingSnapshot = PlaylistPlaybackSnapshot(
            playlist = playlist,
            playbackStartAuthority = SharedPreferencesManager.playbackSource,
            scheduleId = scheduleId,
        )
        val isPlaylistReady = withContext(Dispatchers.IO) {
            fileLoader.isPlaylistReady(incomingSnapshot.playlist)
        }
        // ensureActive throws when the calling job was cancelled during the IO check, for example
        // by a newer retrievePlaylist call, so a cancelled application stops before it touches any
        // state.
        currentCoroutineContext().ensureActive()
        if (!isPlaylistSnapshotCurrent(incomingSnapshot)) {
            reconcilePlaylistPlayback("superseded-retrieval")
            return
        }
        if (!isPlaylistReady) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "PLAYBACK_APPLY_WAITING_FILES playlistId=${playlist.id} scheduleId=$scheduleId"
                )
            }
            // Starts preparing the missing files. reconcilePlaylistPlayback then polls until they
            // are ready, unless a reconcile loop is already running.
            fileLoader.preparePlaylist(incomingSnapshot.playlist, "playback")
            reconcilePlaylistPlayback("files-pending")
            return
        }
        fileLoader.retainPreparationOwners("playback", emptySet())
        // Cleared before state changes begin, so that if this call stops partway through, the
        // reconcile loop sees a mismatch and applies again.
        appliedPlaylistSignature = null
        delayJob?.cancel()
        delayJob = null
        // Cancels any item coroutine and error skip that belong to the old playlist, so they
        // cannot show an item from it.
        invalidatePlayItemRequest("playlist-initialize")
        clearSplitPlaybackBeforeNavigation("playlist-initialize")
        // Items are ordered by position, so index 0 of the result is the lowest position, not the
        // first entry in the source list.
        val allPlaylistItems = playlist.playlistItems.toPlaybackItems().sortedBy { it.position }

        // The first list holds the Foreground items, which supply the ticker and the timer. Only
        // the second list contains items that are actually shown.
        val (rss, others) = allPlaylistItems.partition { it.type == PlaybackItemType.Foreground }
        // Only the first Foreground item with RSS settings drives the ticker. updateRssState may
        // fetch over the network, which is why the snapshot is checked again afterwards.
        val firstRss = rss.firstOrNull { it.rssConfigs != null }
        if (firstRss != null) {
            hasForegroundItem = true
            updateRssState(firstRss)
        } else {
            hasForegroundItem = false
            _rssState.value = RssState.Idle
        }
        currentCoroutineContext().ensureActive()
        if (!isPlaylistSnapshotCurrent(incomingSnapshot)) {
            reconcilePlaylistPlayback("superseded-preparation")
            return
        }

        // The overlay timer comes from the first Foreground item that has a timer config. Setting
        // null hides it through handleTimerLogic.
        val firstTimer = rss.firstOrNull { it.timerConfig != null }
        if (firstTimer != null) {
            _timerConfig.value = firstTimer.timerConfig
        } else {
            _timerConfig.value = null
        }

        // A playlist made only of Foreground items counts as empty here and ends in EmptyPlaylist.
        if (others.isNotEmpty()) {
            // Moves to IDLE before the new list is published, so the screen does not keep
            // rendering an item from the previous playlist.
            _playbackState.value = PlaybackState.IDLE
            fullPlaylist = allPlaylistItems
            Timber.tag(TAG).d("initializePlaylist() called. items to play = ${determineItemsToPlay(allPlaylistItems)}")
            _playlist.value = determineItemsToPlay(allPlaylistItems)
            currentPosition = 0
            _transitionState.value = playlist.transitionEffect
            fitToVideoSize = playlist.fitToVideoSize
            // InitializePlaylistSaver does its work on the IO dispatcher, and this call waits for
            // it before playback starts.
            withContext(Dispatchers.IO) { InitializePlaylistSaver(playlist, this@DemonstrationViewModel).save() }

            // When every shown item is an ExVideo and the transition is Cut, the whole list goes
            // to the player as one MediaItem list. For example [ExVideo, ExVideo] with Cut becomes
            // OnlyVideo, while [ExVideo, Image] starts with playItem(0).
            if (!isOnlyVideoWithCutTransition(_transitionState.value, _playlist.value)) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "DemonstrationViewModel.initializePlaylist branch=playItem0 " +
                            "playlist=${TestLog.playlistSummary(playlist)}"
                    )
                }
                playItem(0)
            } else {
                // Building the media items can suspend for a while, so the job and the snapshot
                // are checked again before the state is published.
                val mediaItems = getMediaItems()
                currentCoroutineContext().ensureActive()
                if (!isPlaylistSnapshotCurrent(incomingSnapshot)) {
                    reconcilePlaylistPlayback("superseded-media-preparation")
                    return
                }
                Timber.tag(TAG).d("OnlyVideo() called. mediaItems = ${mediaItems.map { it.mediaId }}")
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "DemonstrationViewModel.initializePlaylist branch=OnlyVideo " +
                            "playlist=${TestLog.playlistSummary(playlist)} " +
                            "mediaItems=${mediaItems.map { it.mediaId }}"
                    )
                }
                _playbackState.value = PlaybackState.OnlyVideo(
                    mediaItems = mediaItems
                )
            }
        } else {
            _playbackState.value = PlaybackState.EmptyPlaylist
            fullPlaylist = emptyList()
            _playlist.value = emptyList()
            currentPosition = 0
            withContext(Dispatchers.IO) { InitializePlaylistSaver(playlist, this@DemonstrationViewModel).save() }
        }

        // Reached only on paths that fully applied the playlist, including the empty-playlist
        // path.
        markPlaylistApplied(incomingSnapshot)
    }

    /**
     * Records the signature that reconcileOnce compares against. ensureActive keeps a cancelled
     * run from marking a playlist it did not finish applying.
     */
    private suspend fun markPlaylistApplied(snapshot: PlaylistPlaybackSnapshot) {
        currentCoroutineContext().ensureActive()
        appliedPlaylistSignature = snapshot.signature
        Timber.tag("SchedulePlayback").i(
            "event=queue_applied playlistId=%s scheduleId=%s itemCount=%s",
            snapshot.playlist.id,
            snapshot.scheduleId,
            snapshot.playlist.playlistItems.size,
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "PLAYBACK_SNAPSHOT_APPLIED playlistId=${snapshot.playlist.id} " +
                    "scheduleId=${snapshot.scheduleId} itemIds=${snapshot.playlist.playlistItems.map { it.id }}"
            )
        }
    }

    /**
     * A Waiting status, a ManualStopped source or a delayed start makes every snapshot stale.
     * Otherwise the snapshot is current only when its signature equals the one built from
     * preferences right now.
     */
    private fun isPlaylistSnapshotCurrent(snapshot: PlaylistPlaybackSnapshot): Boolean {
        if (
            SharedPreferencesManager.screenContentStatus == ScreenContentStatus.Waiting ||
            SharedPreferencesManager.playbackSource == PlaybackSource.ManualStopped ||
            SharedPreferencesManager.isPlaylistStartDelayed
        ) {
            return false
        }
        return readDesiredPlaylistSnapshot()?.signature == snapshot.signature
    }

    /**
     * Builds one MediaItem per item of the current list, using the duration string converted to
     * milliseconds. Items without a file, or whose metadata lookup throws, are dropped, so the
     * result can be shorter than the playlist.
     */
    suspend fun getMediaItems(): List<MediaItem> = withContext(Dispatchers.IO) {
        _playlist.value.mapNotNull {
            val path = it.pathToFile
            if (path != null) {
                runCatching {
                    MediaInfoProvider.buildMediaItemWithMeta(
                        path,
                        DurationConverter.stringToDuration(it.duration).toMillis(),
                        it.fitToScreen
                    )
                }.getOrNull()
            } else null
        }
    }

    /**
     * Shows the item at position in the current list. Earlier timers, item requests and error
     * skips are cancelled first, and the new coroutine captures the current generation. It aborts
     * whenever that generation changes, so rapid next and back presses leave only the last request
     * active.
     */
    private fun playItem(position: Int) {
        delayJob?.cancel()
        delayJob = null
        invalidatePlayItemRequest("play-item-$position")
        // An empty playlist has nothing to show, and this check runs after the invalidation so
        // that older requests are still cancelled.
        if (_playbackState.value is PlaybackState.EmptyPlaylist) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "DemonstrationViewModel.playItem skipped EmptyPlaylist position=$position"
                )
            }
            return
        }
        clearSplitPlaybackBeforeNavigation("play-item-$position")
        val requestGeneration = playItemRequestGeneration
        playItemJob = viewModelScope.launch {
            currentPosition = position
            val item = _playlist.value.getOrNull(position)
            // The file lookup runs on the IO dispatcher. A newer request may have started
            // meanwhile, so the generation is checked before anything is saved or shown.
            val path = withContext(Dispatchers.IO) { item?.pathToFile }
            if (!isCurrentPlayItemRequest(requestGeneration)) {
                logStalePlayItemRequest(requestGeneration, position, "file-lookup")
                return@launch
            }
            // When item is null, toString stores the text "null" for both duration and title
            // before the null check below.
            SharedPreferencesManager.saveValue("Duration", item?.duration.toString())
            SharedPreferencesManager.saveCurrentPlayingItemTitle(item?.name.toString())

            if (item == null) {
                Timber.tag(TAG).e("Item is null")
                TestLog.e(null, "DemonstrationViewModel.playItem item null position=$position")
                return@launch
            }

            // Items marked Error are skipped after goToNextAfterError's 1-second delay. A None or
            // missing state means the item is displayed.
            when (item.state) {
                PlaybackItemState.Error -> {
                    Timber.tag(TAG)
                        .w("Error while displaying; item with index = $currentPosition was skipped: $item")
                    goToNextAfterError()
                    TestLog.w("DemonstrationViewModel.playItem itemError position=$position item=$item")
                    return@launch
                }

                PlaybackItemState.None, null -> {
                    val durationMillis = DurationConverter.stringToDuration(item.duration).toMillis()
                    Timber.tag(TAG).d("playItem() called. Position = $position, type = ${item.type}, duration=$durationMillis")
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "DemonstrationViewModel.playItem display position=$position type=${item.type} " +
                                "itemId=${item.id} name=${item.name} file=${path?.path} " +
                                "duration=$durationMillis"
                        )
                    }
                    when (item.type) {
                        PlaybackItemType.Image -> {
                            SharedPreferencesManager.saveValue("PlaylistItemType", "3")
                            if (path != null) {
                                // A missing local file turns into a skip after one second instead
                                // of a blank screen.
                                _playbackState.value = PlaybackState.Image(path, durationMillis)
                            } else {
                                goToNextAfterError()
                            }
                        }

                        PlaybackItemType.WebPage -> {
                            SharedPreferencesManager.saveValue("PlaylistItemType", "2")
                            if (item.url != null) {
                                _playbackState.value = PlaybackState.WebPage(
                                    url = item.url!!,
                                    zoomLevel = item.zoomLevel,
                                    duration = durationMillis
                                )
                            }
                        }

                        // This branch does not write PlaylistItemType, so the value left by the
                        // previous item remains.
                        PlaybackItemType.ExVideo -> {
                            if (path != null) {
                                _playbackState.value = PlaybackState.ExVideo(
                                    path,
                                    durationMillis,
                                    item.fitToScreen
                                )
                            } else {
                                goToNextAfterError()
                            }
                        }

                        PlaybackItemType.Pdf -> {
                            SharedPreferencesManager.saveValue("PlaylistItemType", "3")
                            // pdfStartPage counts from 1 and the viewer counts from 0, so page 1
                            // becomes index 0 and page 3 becomes index 2.
                            val startPageIndex = item.pdfStartPage - 1
                            if (path != null) {
                                _playbackState.value = PlaybackState.PdfFile(
                                    file = path,
                                    pdfScrollEnabled = item.pdfScrollEnabled,
                                    secondsToScrollPdfPage = item.secondsToScrollPdfPage,
                                    duration = durationMillis,
                                    initialPageIndex = startPageIndex
                                )
                            } else {
                                goToNextAfterError()
                            }
                        }

                        PlaybackItemType.YtVideo -> {
                            SharedPreferencesManager.saveValue("PlaylistItemType", "3")
                            if (item.url != null) {
                                val videoId = item.url?.extractYouTubeVideoId()
                                if (videoId != null) {
                                    _playbackState.value = PlaybackState.YoutubeVideo(
                                        videoId = videoId,
                                        duration = durationMillis
                                    )
                                } else {
                                    Timber.tag(TAG).e("VideoId is null.")
                                    goToNextAfterError()
                                }
                            }
                        }

                        PlaybackItemType.Split -> {
                            SharedPreferencesManager.saveValue("PlaylistItemType", "3")
                            val splitPayload = item.split
                            if (splitPayload != null) {
                                // The deadline uses elapsedRealtime, which is not affected by
                                // wall-clock changes. With elapsedRealtime at 100,000 ms and a
                                // duration of 30,000 ms, the deadline is 130,000.
                                val deadlineElapsedRealtime = SystemClock.elapsedRealtime() + durationMillis
                                _playbackState.value = PlaybackState.Split(
                                    parentItemId = item.id,
                                    playback = splitPayload,
                                    duration = durationMillis,
                                    deadlineElapsedRealtime = deadlineElapsedRealtime,
                                )
                                // The timeout is stored in delayJob, so starting another item or
                                // playlist cancels it.
                                scheduleSplitParentTimeout(
                                    item = item,
                                    durationMillis = durationMillis,
                                    deadlineElapsedRealtime = deadlineElapsedRealtime,
                                )
                                Timber.tag(SPLIT_TAG).i(
                                    "event=parent_start parentId=%s position=%s layout=%s durationMs=%s deadlineElapsedRealtime=%s laneTypes=%s",
                                    item.id,
                                    position,
                                    splitPayload.layout,
                                    durationMillis,
                                    deadlineElapsedRealtime,
                                    splitPayload.lanes.map { lane ->
                                        lane.sharedFolder?.let { "SharedFolder(${it.items.size})" }
                                            ?: lane.type
                                    },
                                )
                            } else {
                                Timber.tag(SPLIT_TAG).e(
                                    "event=parent_error parentId=%s position=%s reason=missing-domain-payload",
                                    item.id,
                                    position,
                                )
                                goToNextAfterError()
                            }
                        }

                        // determineItemsToPlay removes Foreground items, but handleOneTime's
                        // subset keeps them, so they can be reached here. They are skipped
                        // immediately.
                        PlaybackItemType.Foreground -> {
                            Timber.tag(TAG).d("Foreground item handled before")
                            playNext()
                        }
                    }

                    // Without a playlist-wide Foreground ticker, each shown item's own RSS
                    // settings replace the ticker, or reset it to Idle when the item has none.
                    if (!hasForegroundItem) {
                        updateRssState(item)
                    }
                }
            }

            // updateRssState can suspend on a network fetch, so the generation is checked again
            // before the next item is preloaded.
            if (!isCurrentPlayItemRequest(requestGeneration)) {
                logStalePlayItemRequest(requestGeneration, position, "rss-update")
                return@launch
            }
            prepareNextItem()
        }
    }

    /**
     * Chooses the ticker source by the stored url field. An http or https URL is fetched, filtered
     * by age and polled. A file name is looked up and parsed as RSS or as plain text. Anything
     * else is split on semicolons as literal text. On failure the result is Error or Idle instead
     * of Show.
     */
    internal suspend fun updateRssState(item: PlaybackItem) {
        val rss = item.rssConfigs
        if (rss == null) {
            _rssState.value = RssState.Idle
            return
        }

        val content: String = when {
            isValidUrl(rss.url) -> {
                Timber.tag(TAG).d("RSS: url ")
                val result = fetchRss(rss.url)
                result.fold(
                    onSuccess = { rssItems ->
                        val filtered = filterByMaxAge(rssItems, rss.maxAge)
                        if (filtered.isNotEmpty()) {
                            // Polling starts only once a fetch returned items newer than the age
                            // limit. An empty result shows a fixed message and leaves any existing
                            // polling as it is.
                            startRssPolling(rss.url, item)
                            createRssText(mapTextContent(filtered, rss.includeContent))
                        } else {
                            Timber.tag(TAG).d("RSS: filtered is empty")
                            "There are no items in current RSS, please try again later..."
                        }
                    },
                    onFailure = { error ->
                        Timber.tag(TAG).e(error, "Failed to load RSS from URL")
                        val rssError = error as? RssError ?: RssError.Unknown(error)
                        _rssState.value = RssState.Error(RssError.getUserMessage(rssError))
                        stopRssPolling()
                        return
                    }
                )
            }

            rss.file?.fileName != null -> {
                Timber.tag(TAG).d("RSS: file")
                stopRssPolling()
                // findFileByName returns a path or null. parseRssOrPlainText never returns null,
                // so parsed is null only when the file cannot be found.
                val filePath = DirectoryHelper.findFileByName(rss.file.fileName)
                val file = filePath?.let(::File)
                val parsed = file?.let { parseRssOrPlainText(it, rss.includeContent) }
                if (parsed == null) {
                    Timber.tag(TAG).w("RSS file parsing failed or returned null items.")
                    _rssState.value = RssState.Idle
                    return
                }
                parsed
            }

            else -> {
                Timber.tag(TAG).d("RSS: plain text")
                stopRssPolling()
                // Plain text such as "Sale today;Open late" becomes "Sale today  •  Open late".
                createRssText(splitBySemicolon(rss.url))
            }
        }

        // Combines the text with the display settings of the RSS config. It takes the current
        // rotation, which handleValueChangedOnMain keeps up to date later.
        _rssState.value = RssState.Show(
            text = content,
            textColor = rss.textColor,
            textSize = rss.mapTextSizeToSp(),
            scrollSpeed = rss.mapSpeedLevelToDp(),
            backgroundColor = rss.backgroundColor,
            isSecondsShown = rss.showSeconds,
            direction = ScrollDirection.fromValue(rss.scrollDirectionValue),
            clockFormat = ClockFormat.fromValue(rss.clockFormatValue),
            clockPosition = ClockPosition.fromValue(rss.clockPositionValue),
            positionY = rss.positionY,
            isClockShown = rss.isClockShown,
            rotationMode = _rotationMode.value
        )
    }

    /**
     * Preloads the item after the current one, wrapping around at the end. With 4 items and
     * currentPosition 3, item 0 is prepared. Only images are prepared; a single-item list or an
     * Error item gets nothing.
     */
    private fun prepareNextItem() {
        val size = playlistSize
        if (size <= 1) return

        val nextPosition = (currentPosition + 1) % size
        val nextItem = _playlist.value.getOrNull(nextPosition) ?: return
        if (nextItem.state == PlaybackItemState.Error) return

        when (nextItem.type) {
            PlaybackItemType.Image ->
                nextItem.path?.let {
                    viewModelScope.launch(Dispatchers.IO) { NextItemPreparer(it, this@DemonstrationViewModel).prepare() }
                }

            else -> {}
        }
    }

    /**
     * Moves forward, wrapping from the last item to the first. A one-time subset whose last item
     * is playing first restores the full playlist and starts it from index 0. For cut-only video
     * lists the player gets the media list with isNext set instead of a new index.
     */
    fun playNext() {
        val size = playlistSize
        if (size < 1) return
        clearSplitPlaybackBeforeNavigation("next")

        // For example a one-time subset of 3 items with currentPosition 2 equals lastIndex.
        // restoreFullPlaylist resets currentPosition to 0, so playItem(currentPosition) starts the
        // full list at its first item.
        if (isOneTime && currentPosition == _playlist.value.lastIndex) {
            restoreFullPlaylist()
            if (isOnlyVideoWithCutTransition(_transitionState.value, _playlist.value)) {
                viewModelScope.launch {
                    val mediaItems = withContext(Dispatchers.IO) { getMediaItems() }
                    _playbackState.value = PlaybackState.OnlyVideo(
                        mediaItems = mediaItems,
                        isNext = true,
                        isPrevious = false
                    )
                }
            } else {
                playItem(currentPosition)
            }
            return
        }

        if (isOnlyVideoWithCutTransition(_transitionState.value, _playlist.value)) {
            viewModelScope.launch {
                val mediaItems = withContext(Dispatchers.IO) { getMediaItems() }
                _playbackState.value = PlaybackState.OnlyVideo(
                    mediaItems = mediaItems,
                    isNext = true,
                    isPrevious = false
                )
            }
        } else {
            // With 5 items, position 4 wraps to 0.
            val nextPosition = (currentPosition + 1) % size
            playItem(nextPosition)
        }
    }

    /**
     * Moves back, wrapping from the first item to the last. Adding size before the remainder keeps
     * the index non-negative: with 5 items, position 0 gives (0 - 1 + 5) % 5 = 4.
     */
    fun playPrevious() {
        val size = playlistSize
        if (size < 1) return
        clearSplitPlaybackBeforeNavigation("previous")

        if (isOnlyVideoWithCutTransition(_transitionState.value, _playlist.value)) {
            viewModelScope.launch {
                val mediaItems = withContext(Dispatchers.IO) { getMediaItems() }
                _playbackState.value = PlaybackState.OnlyVideo(
                    mediaItems = mediaItems,
                    isNext = false,
                    isPrevious = true
                )
            }
        } else {
            val previousPosition = (currentPosition - 1 + size) % size
            playItem(previousPosition)
        }
    }

    /**
     * When no item is at currentPosition, for example with an empty list, touch counts as allowed.
     */
    fun isTouchAllowedForCurrentItem(): Boolean {
        val item = currentPlaybackItem() ?: return true
        return item.isTouchAllowed
    }

    /**
     * Touch navigation runs through isTouchAllowedForCurrentItem. Commands that arrive through
     * preferences call playNext and playPrevious directly and are not blocked.
     */
    fun playNextByTouch() {
        if (!isTouchAllowedForCurrentItem()) {
            Timber.tag(TAG).i(
                "playNextByTouch blocked itemId=%s position=%s",
                currentPlaybackItem()?.id,
                currentPosition
            )
            return
        }
        playNext()
    }

    fun playPreviousByTouch() {
        if (!isTouchAllowedForCurrentItem()) {
            Timber.tag(TAG).i(
                "playPreviousByTouch blocked itemId=%s position=%s",
                currentPlaybackItem()?.id,
                currentPosition
            )
            return
        }
        playPrevious()
    }

    /**
     * Replaces any earlier advance timer, so only the latest display duration counts.
     */
    fun goToNextAfterDelay(duration: Long) {
        delayJob?.cancel()
        delayJob = viewModelScope.launch {
            goToNextAfterDelayAsync(duration)
        }
    }

    /**
     * Waits 1 second, then advances. The generation captured here lets a newer item request cancel
     * the skip in effect even if the timer already fired.
     */
    fun goToNextAfterError() {
        errorDelayJob?.cancel()
        val requestGeneration = playItemRequestGeneration
        errorDelayJob = viewModelScope.launch {
            delay(1_000)
            if (!isCurrentPlayItemRequest(requestGeneration)) {
                logStalePlayItemRequest(requestGeneration, currentPosition, "error-delay")
                return@launch
            }
            // Cleared before playNext, because playNext reaches invalidatePlayItemRequest, which
            // cancels errorDelayJob and would otherwise cancel this running coroutine.
            errorDelayJob = null
            playNext()
        }
    }

    /**
     * Runs the timeout as delayJob, so the same cancellation paths that stop item timers also stop
     * split timeouts.
     */
    private fun scheduleSplitParentTimeout(
        item: PlaybackItem,
        durationMillis: Long,
        deadlineElapsedRealtime: Long,
    ) {
        delayJob?.cancel()
        delayJob = viewModelScope.launch {
            scheduleSplitParentTimeout(
                deadlineElapsedRealtime = deadlineElapsedRealtime,
                model = this@DemonstrationViewModel,
                item = item,
                duration = durationMillis,
            )
        }
    }

    /**
     * Bumping the generation makes every coroutine that captured the old value treat itself as
     * stale, in addition to the explicit cancels.
     */
    private fun invalidatePlayItemRequest(reason: String) {
        playItemRequestGeneration += 1L
        playItemJob?.cancel()
        playItemJob = null
        errorDelayJob?.cancel()
        errorDelayJob = null
        Timber.tag(SPLIT_TAG).d(
            "event=play_item_request_invalidated generation=%s reason=%s",
            playItemRequestGeneration,
            reason,
        )
    }

    /**
     * Stops everything tied to the current item: the advance timer, the item request, a pending
     * error skip and an active split.
     */
    private fun cancelPlaybackWork(reason: String) {
        delayJob?.cancel()
        delayJob = null
        invalidatePlayItemRequest(reason)
        clearSplitPlaybackBeforeNavigation(reason)
        Timber.tag(SPLIT_TAG).i("event=playback_work_cancelled reason=%s", reason)
    }

    /**
     * Bumps the retrieval generation the same way retrievePlaylist does, then cancels the running
     * retrieval job.
     */
    private fun cancelPlaylistRetrieval(reason: String) {
        retrievePlaylistRequestGeneration += 1L
        retrievePlaylistJob?.cancel()
        retrievePlaylistJob = null
        Timber.tag(SPLIT_TAG).i(
            "event=playlist_retrieval_cancelled generation=%s reason=%s",
            retrievePlaylistRequestGeneration,
            reason,
        )
    }

    /**
     * Clearing the applied signature makes the next reconcile apply the playlist again even if it
     * did not change.
     */
    private fun stopPlaybackAndRetrieval(reason: String) {
        reconcilePlaylistJob?.cancel()
        reconcilePlaylistJob = null
        appliedPlaylistSignature = null
        cancelPlaylistRetrieval(reason)
        cancelPlaybackWork(reason)
    }

    private fun isCurrentPlayItemRequest(requestGeneration: Long): Boolean =
        requestGeneration == playItemRequestGeneration

    private fun logStalePlayItemRequest(
        requestGeneration: Long,
        position: Int,
        stage: String,
    ) {
        Timber.tag(SPLIT_TAG).w(
            "event=play_item_request_stale requestGeneration=%s activeGeneration=%s position=%s stage=%s",
            requestGeneration,
            playItemRequestGeneration,
            position,
            stage,
        )
    }

    /**
     * Only a Split state is reset, to IDLE, so its renderers are released before the next item is
     * chosen. Other states are left for the caller to replace.
     */
    private fun clearSplitPlaybackBeforeNavigation(reason: String) {
        val currentState = _playbackState.value
        if (currentState is PlaybackState.Split) {
            _playbackState.value = PlaybackState.IDLE
            Timber.tag(SPLIT_TAG).i(
                "event=parent_exit_requested parentId=%s reason=%s action=release-renderers",
                currentState.parentItemId,
                reason,
            )
        }
    }

    /**
     * A missing config, or the types None and anything other than Clock and Countdown, give a
     * single hidden state.
     */
    internal fun handleTimerLogic(config: TimerConfig?): Flow<TimerUiState> {
        if (config == null || config.type == TimerType.None) return flowOf(TimerUiState(isVisible = false))
        return when (config.type) {
            TimerType.Clock -> clockFlow(config)
            TimerType.Countdown -> countdownFlow(config)
            else -> flowOf(TimerUiState(isVisible = false))
        }
    }

    private fun clockFlow(config: TimerConfig): Flow<TimerUiState> = flow {
        emitClock(config)
    }

    /**
     * The countdown ticks once per second from the configured interval down to zero (3, 2, 1, 0),
     * then stays on zero; while paused it sends nothing. HandleTimer events (Start, Pause, Restart)
     * reach it through the dispatcher.
     */
    private fun countdownFlow(config: TimerConfig) = callbackFlow<TimerUiState> {
        // Ref boxes give the ticker and the event collector shared mutable values. Pause and
        // restart events change the same count that the ticker decrements.
        val remainingSeconds = Ref.LongRef().apply { element = parseIntervalToSeconds(config.interval) }
        val isPaused = Ref.BooleanRef()

        val tickerJob = launch {
            runCountdownTicker(this, this@callbackFlow, isPaused, remainingSeconds, config)
        }
        val eventJob = launch { collectTimerEvents(isPaused, remainingSeconds, config) }

        // Keeps the flow open until its collector cancels, which happens through flatMapLatest or
        // stateIn, and then stops both child jobs.
        awaitClose {
            tickerJob.cancel()
            eventJob.cancel()
        }
    }

    /**
     * Builds the visible countdown state from the remaining seconds and the config's colours and
     * geometry.
     */
    internal fun createCountdownUiState(
        remaining: Long,
        isPaused: Boolean,
        config: TimerConfig
    ) = TimerUiState(
        timeText = formatRemaining(remaining),
        isVisible = true,
        isPaused = isPaused,
        textColor = config.textColor,
        backgroundColor = config.backgroundColor,
        positionX = config.positionX,
        positionY = config.positionY,
        width = config.width,
        height = config.height
    )

    /**
     * 3725 seconds gives h=1, m=2, s=5, so "1:02:05". Below an hour the hours are left out: 125
     * gives "2:05" and 0 gives "0:00".
     */
    private fun formatRemaining(remaining: Long): String {
        val h = (remaining / 3600).toInt()
        val m = ((remaining % 3600) / 60).toInt()
        val s = (remaining % 60).toInt()
        return if (h > 0) {
            "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
        } else {
            "$m:${s.toString().padStart(2, '0')}"
        }
    }

    /**
     * Plays only the lead or only the non-lead items of fullPlaylist once, starting at index 0.
     * Foreground items are not removed from this subset. If no item matches, the full list is
     * restored instead.
     */
    private fun handleOneTime(isLead: Boolean) {
        Timber.tag(TAG).d("handleOneTime() called with $isLead")
        val playlist = fullPlaylist.filter {
            it.isLead == isLead
        }

        if (playlist.isEmpty()) {
            Timber.tag(TAG).w("Filtered playlist is empty, returning to full playlist")
            restoreFullPlaylist()
            return
        }

        _playlist.value = playlist
        isOneTime = true
        playItem(0)
    }

    /**
     * Both one-time preference flags are reset to "false". If the listener fires for these writes,
     * "false" does not start handleOneTime again.
     */
    private fun restoreFullPlaylist() {
        Timber.tag(TAG).d("restoreFullPlaylist() called")
        _playlist.value = determineItemsToPlay(fullPlaylist)
        currentPosition = 0
        SharedPreferencesManager.saveValue(IS_ONE_TIME_LEAD_PLAYLIST, "false")
        SharedPreferencesManager.saveValue(IS_ONE_TIME_NON_LEAD_PLAYLIST, "false")
    }

    private fun currentPlaybackItem(): PlaybackItem? = _playlist.value.getOrNull(currentPosition)

    private val playlistSize: Int
        get() = _playlist.value.size

    /**
     * all() is true for an empty list, so an empty list counts as only video.
     */
    private fun hasOnlyVideo(items: List<PlaybackItem>): Boolean =
        items.all { it.type == PlaybackItemType.ExVideo }

    private fun isOnlyVideoWithCutTransition(
        effect: TransitionEffect,
        items: List<PlaybackItem>
    ): Boolean = effect == TransitionEffect.Cut && hasOnlyVideo(items)

    /**
     * Prefer items marked as Lead. If none are found, include all items.
     * Then remove any items with type Foreground.
     */
    private fun determineItemsToPlay(items: List<PlaybackItem>): List<PlaybackItem> {
        // For items [A lead, B, C lead Foreground], leadItems is [A, C] and the result is [A]. If
        // no item is lead, all non-Foreground items are kept.
        val leadItems = items.filter { it.isLead }
        return (leadItems.ifEmpty { items }).filter { it.type != PlaybackItemType.Foreground }
    }

    private fun isValidUrl(url: String): Boolean {
        return try {
            // The URL constructor throws for text without a known protocol, so plain ticker text
            // such as "Hello;World" returns false. Only http and https count.
            val u = URL(url)
            u.protocol == "http" || u.protocol == "https"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Turns exceptions into RssError values: an unknown host is NetworkError, bad XML is
     * ParseError, and everything else is wrapped in Unknown.
     */
    private suspend fun fetchRss(url: String): Result<List<RssItem>> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(parseRss(url))
            } catch (e: UnknownHostException) {
                Result.failure(RssError.NetworkError)
            } catch (e: XmlPullParserException) {
                Result.failure(RssError.ParseError)
            } catch (e: Exception) {
                Result.failure(RssError.Unknown(e))
            }
        }
    }

    /**
     * The file is tried as RSS first. If that yields no text, or parsing throws, the raw file text
     * is split on semicolons, so a plain text file works as a ticker too.
     */
    private fun parseRssOrPlainText(file: File, includeContent: Boolean): String {
        return try {
            val items = parseRss(file)
            val parsed = createRssText(mapTextContent(items, includeContent))
            parsed.ifEmpty { createRssText(splitBySemicolon(file.readText())) }
        } catch (e: Exception) {
            createRssText(splitBySemicolon(file.readText()))
        }
    }

    private suspend fun parseRss(url: String): List<RssItem> =
        withContext(Dispatchers.IO) {
            RssFeedParser(url).parse()
        }

    /**
     * Streams the XML and collects one RssItem per item element. The text of title, link,
     * description and pubDate is copied only while inside an item. Each end tag clears currentTag,
     * so text between elements is not assigned to the previous field.
     */
    private fun parseRss(file: File): List<RssItem> {
        val items = mutableListOf<RssItem>()

        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        parser.setInput(file.inputStream().reader())

        var currentItem: RssItem? = null
        var eventType = parser.eventType
        var currentTag: String? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val tag = parser.name
                    if (tag == "item") {
                        currentItem = RssItem(null, null, null, null)
                    } else if (currentItem != null) {
                        currentTag = tag
                    }
                }

                XmlPullParser.TEXT -> {
                    if (currentItem != null && currentTag != null) {
                        when (currentTag) {
                            "title" -> currentItem = currentItem.copy(title = parser.text)
                            "link" -> currentItem = currentItem.copy(link = parser.text)
                            "description" -> currentItem =
                                currentItem.copy(description = parser.text)

                            "pubDate" -> currentItem = currentItem.copy(pubDate = parser.text)
                        }
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (parser.name == "item" && currentItem != null) {
                        items += currentItem
                        currentItem = null
                    }
                    currentTag = null
                }
            }
            eventType = parser.next()
        }

        return items
    }

    /**
     * Tries RFC 1123 first, for example "Tue, 3 Jun 2008 11:05:30 GMT", then a SimpleDateFormat
     * pattern. A blank or unparseable value gives null.
     */
    private fun parseRssPubDate(pubDate: String): ZonedDateTime? {
        if (pubDate.isBlank()) return null

        val value = pubDate.trim()
        return try {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
        } catch (e: DateTimeParseException) {
            runCatching {
                val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                // runCatching is inline, so this return null exits parseRssPubDate directly.
                val date = formatter.parse(value) ?: return null
                date.toInstant().atZone(ZoneOffset.UTC)
            }.getOrNull()
        }
    }

    /**
     * An empty list gives an empty string, which parseRssOrPlainText uses to fall back to plain
     * text.
     */
    private fun createRssText(texts: List<String>): String = texts.joinToString("  •  ")

    /**
     * Empty segments are dropped: "a;;b;" gives ["a", "b"]. Segments made only of spaces are kept.
     */
    private fun splitBySemicolon(text: String): List<String> =
        text.split(';').filter { it.isNotEmpty() }

    /**
     * Items missing the chosen field, description or title, are left out.
     */
    private fun mapTextContent(items: List<RssItem>, includeContent: Boolean): List<String> =
        items.mapNotNull {
            if (includeContent) it.description else it.title
        }

    /**
     * When the selected MaxAge has no duration, every item is kept. Otherwise an item stays only
     * if its pubDate parses and is not before now minus that duration. With a 24-hour limit, an
     * item without a date or older than a day is dropped.
     */
    private fun filterByMaxAge(items: List<RssItem>, maxAgeValue: Int): List<RssItem> {
        val duration = MaxAge.fromValue(maxAgeValue).duration ?: return items
        val cutoff = Instant.now().minus(duration)

        return items.filter { item ->
            item.pubDate
                ?.let { parseRssPubDate(it) }
                ?.toInstant()
                ?.let { instant ->
                    !instant.isBefore(cutoff)
                }
                ?: false
        }
    }

    /**
     * Returns seconds for the countdown. Blank input or parse errors give 30. A value with a dot
     * keeps the whole part, so "45.5" gives 45. "5:30" gives 330, "01:45:12" gives 6312, and more
     * than three colon parts give 0.
     */
    internal fun parseIntervalToSeconds(interval: String): Long {
        if (interval.isBlank()) return 30L

        return try {
            when {
                interval.contains(".") -> {
                    interval.substringBefore(".").toLong()
                }

                else -> {
                    val parts = interval.split(":")
                    when (parts.size) {
                        1 -> parts[0].toLong()
                        2 -> {
                            // "5:30"
                            val mins = parts[0].toLong()
                            val secs = parts[1].toLong()
                            mins * 60 + secs
                        }

                        3 -> {
                            // "01:45:12"
                            val hrs = parts[0].toLong()
                            val mins = parts[1].toLong()
                            val secs = parts[2].toLong()
                            hrs * 3600 + mins * 60 + secs
                        }

                        else -> 0L
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e("Failed to parse interval: $interval. Error: ${e.message}")
            30L
        }
    }

    /**
     * Keeps the running job when it already polls the same URL. Otherwise it cancels the old job
     * and starts pollRss for the new URL, all under pollingMutex.
     */
    private suspend fun startRssPolling(url: String, item: PlaybackItem) {
        pollingMutex.withLock {
            if (rssPollingJob != null && currentPollingUrl == url) {
                Timber.tag(TAG).d("Rss: already polling for url: $url")
                return
            }
            rssPollingJob?.cancel()
            rssPollingJob = null
            currentPollingUrl = url
            Timber.tag(TAG).d("Rss: start polling for url: $url")
            rssPollingJob = viewModelScope.launch {
                pollRss(this@DemonstrationViewModel, url, item)
            }
        }
    }

    /**
     * Does nothing when no job is recorded. Otherwise it cancels the job and clears the recorded
     * URL.
     */
    private suspend fun stopRssPolling() {
        pollingMutex.withLock {
            if (rssPollingJob == null) return

            Timber.tag(TAG).d("Rss: stop polling for url: $currentPollingUrl")
            rssPollingJob?.cancel()
            rssPollingJob = null
            currentPollingUrl = null
        }
    }

    /**
     * Takes the first 11-character ID that follows "v=", "youtu.be/" or "shorts/", and returns
     * null when none follows.
     */
    private fun String.extractYouTubeVideoId(): String? =
        Regex("""(?:v=|youtu\.be/|shorts/)([a-zA-Z0-9_-]{11})""")
            .find(this)?.groupValues?.get(1)

    private fun addPrefListener() {
        Timber.tag(TAG).d("addPrefListener() called")

        // This key list must stay the same as the one in removePrefListener, or some keys stay
        // tracked after clearing.
        val preferenceKeys = arrayOf(
            "screen_content_status",
            NEXT,
            BACK,
            IS_ONE_TIME_NON_LEAD_PLAYLIST,
            IS_ONE_TIME_LEAD_PLAYLIST,
            "rotation"
        )

        SharedPreferencesManager.trackValuesChanges(preferenceKeys, this)
    }

    /**
     * The callback may arrive on any thread. Main.immediate moves handling to the main thread and
     * runs inline when already there, so all state changes happen on one thread.
     */
    override fun onValueChanged(key: String, newValue: String) {
        viewModelScope.launch(Dispatchers.Main.immediate) {
            handleValueChangedOnMain(key, newValue)
        }
    }

    private fun handleValueChangedOnMain(key: String, newValue: String) {
        if (key == "screen_content_status") {
            when (ScreenContentStatus.fromName(newValue)) {
                // Waiting stops retrieval, reconcile and playback, closes the player and navigates
                // to the waiting page.
                ScreenContentStatus.Waiting -> {
                    stopPlaybackAndRetrieval("screen-status-waiting")
                    _playbackState.value = PlaybackState.Close
                    appUserFlow.movedTo(AppPages.Waiting)
                }

                ScreenContentStatus.Uploading -> {
                    // After a 1.5-second wait the delayed-start flag is read again. Only when it
                    // is set does playback stop, with the previous status stored as Waiting. The
                    // earlier status read is used only in the log.
                    viewModelScope.launch {
                        val previousScreenState =
                            SharedPreferencesManager.previousScreenContentStatus
                        delay(1_500)
                        val isDelayed = SharedPreferencesManager.isPlaylistStartDelayed
                        Timber.tag(TAG).d(
                            "previousStatus = $previousScreenState," +
                                    "isDelayedStart = $isDelayed"
                        )

                        if (isDelayed) {
                            stopPlaybackAndRetrieval("delayed-start-waiting")
                            SharedPreferencesManager.savePreviousScreenContentStatus(
                                ScreenContentStatus.Waiting
                            )
                            _playbackState.value = PlaybackState.Close
                            appUserFlow.movedTo(AppPages.Waiting)
                        }
                    }
                }

                else -> {}
            }
        }
        if (key == NEXT && newValue.toBoolean()) {
            playNext()
            // The flag is reset after handling, so the next "true" write counts as a new change.
            // The "false" write does not trigger navigation again.
            SharedPreferencesManager.saveValue(NEXT, "false")
        }
        if (key == BACK && newValue.toBoolean()) {
            playPrevious()
            SharedPreferencesManager.saveValue(BACK, "false")
        }
        if (key == IS_ONE_TIME_LEAD_PLAYLIST && newValue.toBoolean()) handleOneTime(true)
        if (key == IS_ONE_TIME_NON_LEAD_PLAYLIST && newValue.toBoolean()) handleOneTime(false)
        if (key == "rotation") {
            // The stored value is parsed as an integer before it is mapped to a
            // ScreenRotationMode.
            val mode = ScreenRotationMode.fromValue(newValue.toInt())
            updateRotation(mode)
            // A ticker already showing takes the new rotation without fetching its text again.
            _rssState.update {
                if (it is RssState.Show) it.copy(rotationMode = mode)
                else it
            }
        }
    }

    private fun updateRotation(rotationMode: ScreenRotationMode) {
        _rotationMode.value = rotationMode
    }

    fun removePrefListener() {
        Timber.tag(TAG).d("removePrefListener() called")
        val preferenceKeys = arrayOf(
            "screen_content_status",
            NEXT,
            BACK,
            IS_ONE_TIME_NON_LEAD_PLAYLIST,
            IS_ONE_TIME_LEAD_PLAYLIST,
            "rotation"
        )
        SharedPreferencesManager.removeValuesChangeListener(preferenceKeys, this)
    }

    fun updateToken() {
        viewModelScope.launch(Dispatchers.IO) {
            // Runs refreshToken on the IO dispatcher.
            refreshToken()
        }
    }

    fun savePlayingItemTitleById(id: String?) {
        // The id argument is compared with each item's path, not with its id field.
        val item = fullPlaylist.firstOrNull { it.path == id }
        if (item != null) {
            SharedPreferencesManager.saveCurrentPlayingItemTitle(item.name)
        }
    }

    /**
     * Refreshes the ticker for the item whose path matches id, but only when no Foreground item
     * owns the ticker.
     */
    fun updateRssState(id: String?) {
        if (!hasForegroundItem) {
            val item = fullPlaylist.firstOrNull { it.path == id }
            if (item != null) {
                viewModelScope.launch {
                    updateRssState(item)
                }
            }
        }
    }

    /**
     * NEXT, BACK and the two one-time names are preference keys watched by the listener.
     * PLAYBACK_RECONCILE_RETRY_MS is the pause between reconcile attempts.
     */
    companion object {
        private const val TAG = "DemonstrationViewModel"
        private const val SPLIT_TAG = "SplitPlayback"
        private const val PLAYBACK_RECONCILE_RETRY_MS = 1_000L
        private const val NEXT = "next"
        private const val BACK = "back"
        private const val IS_ONE_TIME_NON_LEAD_PLAYLIST = "isOneTimeNonLeadPlaylist"
        private const val IS_ONE_TIME_LEAD_PLAYLIST = "isOneTimeLeadPlaylist"
    }
}
