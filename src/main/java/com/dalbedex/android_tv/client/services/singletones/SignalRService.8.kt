package com.dalbedex.android_tv.client.services.singletones

import android.os.SystemClock
import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.monitorManager.MonitorManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerSchedulerService
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.observers.ReconcilePlaylistPlaybackEvent
import com.dalbedex.android_tv.presentation.MawiOriginApp
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Keeps the stored schedule in step with the server: turning a schedule off, requesting and
 * running snapshot syncs, reacting to monitor and playlist changes, and reading or cloning the
 * current schedule.
 */
class SignalRService {
    private val fileLoader = FileLoader()
    private lateinit var scope: CoroutineScope
    private val scheduleSnapshotSyncMutex = Mutex()
    /**
     * Starts true so the first requested sync fetches rather than coalescing.
     */
    private val scheduleSnapshotDirty = AtomicBoolean(true)
    private val lastScheduleSnapshotRequestAtMs = AtomicLong(0L)
    private val lastScheduleSnapshotSuccessAtMs = AtomicLong(0L)

    companion object {
        // 15 minutes in milliseconds.
        private const val SCHEDULE_SYNC_PERIOD_MS = 15 * 60 * 1000L
    }

    internal suspend fun applyTurnedOffImmediately(schedule: Schedule, reason: String) {
        // Shares the sync mutex so a removal cannot interleave with a snapshot pass that might
        // write the same schedule back.
        scheduleSnapshotSyncMutex.withLock {
            val existing = UnitOfWork().schedulesRepository.getOne(schedule.id)
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag")
                    .i("SCHEDULE_TURNED_OFF_LOCAL_REMOVE reason=$reason scheduleId=${schedule.id} existed=${existing != null}")
            }
            UnitOfWork().schedulesRepository.remove(schedule)
            TimerSchedulerService.stopSchedule(MawiOriginApp.appContext, schedule = schedule)
        }
    }

    internal fun requestScheduleSnapshotSync(reason: String) {
        // Set before launching so the coroutine's getAndSet under the mutex is certain to see this
        // request.
        scheduleSnapshotDirty.set(true)
        lastScheduleSnapshotRequestAtMs.set(SystemClock.elapsedRealtime())
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag")
                .i("SCHEDULE_SYNC_REQUEST reason=" + reason + " dirty=" + scheduleSnapshotDirty.get() + " lastSuccessElapsedMs=" + lastScheduleSnapshotSuccessAtMs.get())
        }
        scope.launch(CoroutineName("Schedule-snapshot-$reason")) {
            // Short debounce so a burst of requests collapses into one fetch.
            delay(300L)
            scheduleSnapshotSyncMutex.withLock {
                // Several requests within the 300 ms delay all set dirty; the first coroutine to
                // take the lock clears it and the rest find it false and return without fetching.
                if (!scheduleSnapshotDirty.getAndSet(false)) {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i("SCHEDULE_SYNC_COALESCED reason=$reason")
                    }
                    return@withLock
                }
                var passCount = 0
                do {
                    passCount++
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i("SCHEDULE_SYNC_FETCH_START reason=$reason pass=$passCount")
                    }
                    val serverData = ServerInteractionProvider.syncMachineWithServer()
                    val applied = applyAuthoritativeScheduleSnapshot(serverData, reason = "$reason-pass-$passCount")
                    if (!applied) {
                        // Makes the next periodic request due 30 seconds from now.
                        lastScheduleSnapshotRequestAtMs.set(SystemClock.elapsedRealtime() - SCHEDULE_SYNC_PERIOD_MS + 30_000L)
                        TestLog.w("SCHEDULE_SYNC_ABORTED reason=$reason pass=$passCount")
                        return@withLock
                    }
                } while (scheduleSnapshotDirty.getAndSet(false))
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag")
                        .i("SCHEDULE_SYNC_COMPLETE reason=$reason passes=$passCount")
                }
            }
        }
    }

    private fun requestPeriodicScheduleSnapshotIfDue(nowElapsedMs: Long) {
        val lastRequestedAtMs = lastScheduleSnapshotRequestAtMs.get()
        // Zero means no request has been made yet, so the first call is always due.
        if (lastRequestedAtMs != 0L && nowElapsedMs - lastRequestedAtMs < SCHEDULE_SYNC_PERIOD_MS) {
            return
        }
        // Only the caller whose compare-and-set succeeds starts the sync; concurrent callers that
        // read the same old value return here.
        if (!lastScheduleSnapshotRequestAtMs.compareAndSet(lastRequestedAtMs, nowElapsedMs)) {
            return
        }
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("SCHEDULE_SYNC_PERIODIC_DUE nowElapsedMs=$nowElapsedMs lastRequestElapsedMs=$lastRequestedAtMs")
        }
        requestScheduleSnapshotSync(reason = "periodic")
    }

    private fun applyCurrentMonitorSnapshotOnReconnect(updatedMachine: Machine) {
        val monitors = updatedMachine.monitors.orEmpty()
        val currentScreenId = MonitorManager.getMonitorId()
        // Falls back to the only monitor when none matches the stored screen id; with zero or
        // several non-matching monitors nothing is applied.
        val monitor = monitors.firstOrNull { it.screenId == currentScreenId }
            ?: monitors.singleOrNull()
            ?: return
        MonitorManager.saveMonitorData(monitor)

        val oldAssignedPlaylist = SharedPreferencesManager.getAssignedPlaylist()
        val oldAssignedPlaylistId = SharedPreferencesManager.getAssignedPlaylistId()
        val shouldKeepSchedule = shouldKeepScheduleOrManualPlayback()
        val newAssignedPlaylist = monitor.assignedPlaylist
        // A same-id assignment still counts as changed when the playlist contents differ.
        val assignmentChanged = oldAssignedPlaylistId != monitor.assignedPlaylistId ||
                hasPlaylistSnapshotChanged(oldAssignedPlaylist, newAssignedPlaylist)

        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.applyCurrentMonitorSnapshotOnReconnect assignment " +
                        "previousAssignedPlaylistId=$oldAssignedPlaylistId " +
                        "newAssignedPlaylistId=${monitor.assignedPlaylistId} " +
                        "assignmentChanged=$assignmentChanged " +
                        "shouldKeepPlayback=$shouldKeepSchedule " +
                        "previous=${TestLog.playlistSummary(oldAssignedPlaylist)} " +
                        "assigned=${TestLog.playlistSummary(newAssignedPlaylist)}",
            )
        }

        // The new assignment is saved before the null check so a cleared assignment is persisted
        // too.
        SharedPreferencesManager.saveAssignedPlaylistId(monitor.assignedPlaylistId)
        SharedPreferencesManager.saveAssignedPlaylist(newAssignedPlaylist)
        SharedPreferencesManager.saveIsPlaylistAssigned(newAssignedPlaylist != null)

        if (newAssignedPlaylist == null) {
            // Drops every preparation owned by "assigned" because nothing is assigned now.
            fileLoader.retainPreparationOwners("assigned", emptySet())
            // Playback state is reset only when no schedule or manual playback should continue.
            if (!shouldKeepSchedule) {
                fileLoader.resetState()
                SharedPreferencesManager.savePlayingPlaylist(null)
                handleScreenStatusWhenScheduleNotPlaying()
            }
            return
        }

        prepareAssignedPlaylist(newAssignedPlaylist)
    }

    private fun prepareAssignedPlaylist(playlist: Playlist) {
        fileLoader.preparePlaylist(playlist, "assigned") {
            // The download callback may finish after a newer assignment arrived; it only applies
            // if this playlist is still the current one.
            if (SharedPreferencesManager.isCurrentPreparedAssignment(playlist)) {
                SharedPreferencesManager.saveIsPlaylistAssigned(true)
                refreshCurrentPlaybackAfterPlaylistUpdate(playlist)
            }
        }
    }

    private fun prepareSchedulePlaylists(schedules: List<Schedule>) {
        // Releases preparations for schedules no longer in the list; owners are keyed by the
        // "schedule:" prefix plus id.
        fileLoader.retainPreparationOwners(
            "schedule:",
            schedules.map { "schedule:${it.id}" }.toSet(),
        )
        schedules.forEach { schedule ->
            fileLoader.preparePlaylist(schedule.playlist, "schedule:${schedule.id}")
        }
    }

    private fun getCurrentPlayingSchedule(): Schedule? {
        val scheduleJson = SharedPreferencesManager.getValue(
            "SchedulePlayList",
        )
        // A blank stored value means no schedule is playing.
        if (scheduleJson.isBlank()) return null
        // A malformed stored JSON yields null after logging rather than throwing.
        return runCatching {
            Gson().fromJson(scheduleJson, Schedule::class.java)
        }.onFailure { throwable ->
            Timber.tag("SignalRService").w(throwable, "getCurrentPlayingSchedule(): failed to parse current schedule")
            TestLog.e(throwable, "SignalRService.getCurrentPlayingSchedule failed to parse")
        }.getOrNull().also { schedule ->
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag")
                    .i("SignalRService.getCurrentPlayingSchedule schedule=${TestLog.scheduleSummary(schedule)}")
            }
        }
    }

    private fun cloneScheduleWithPlaylist(schedule: Schedule, playlist: Playlist): Schedule {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.cloneScheduleWithPlaylist before " +
                        "schedule=${TestLog.scheduleSummary(schedule)} " +
                        "playlist=${TestLog.playlistSummary(playlist)}",
            )
        }
        // A JSON round trip gives a deep copy so setting the playlist does not alter the caller's
        // schedule.
        val cloned = Gson()
            .fromJson(Gson().toJson(schedule), Schedule::class.java)
            .apply {
                this.playlist = playlist
                // Keeps the id in step with the attached playlist.
                playlistId = playlist.id
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.cloneScheduleWithPlaylist after " +
                                "schedule=${TestLog.scheduleSummary(this)}",
                    )
                }
            }
        return cloned
    }

    private fun refreshCurrentScheduleSnapshotIfChanged(
        reason: String,
        currentSchedule: Schedule,
        updatedSchedule: Schedule,
        waitForPlaylistDownload: Boolean,
    ) {
        val playlistChanged =
            hasPlaylistSnapshotChanged(currentSchedule.playlist, updatedSchedule.playlist)
        val scheduleChanged = hasScheduleSnapshotChanged(currentSchedule, updatedSchedule)
        if (!playlistChanged && !scheduleChanged) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SignalRService.refreshCurrentScheduleSnapshotIfChanged skipped " +
                            "no changes reason=$reason scheduleId=${currentSchedule.id}",
                )
            }
            return
        }

        // Saved before any download so the stored snapshot reflects the server even if the
        // callback never runs.
        persistCurrentScheduleSnapshot(updatedSchedule)
        if (playlistChanged) {
            // Runs after download, possibly later; the status is set to Playing only if the same
            // schedule with the same playlist is still playing, and reconcile is posted either
            // way.
            val postUpdate = {
                val currentScheduleAfterDownload = getCurrentPlayingSchedule()
                if (SharedPreferencesManager.getIsSchedulePlaying() &&
                    currentScheduleAfterDownload != null &&
                    currentScheduleAfterDownload.id == updatedSchedule.id &&
                    !hasPlaylistSnapshotChanged(
                        currentScheduleAfterDownload.playlist,
                        updatedSchedule.playlist,
                    )
                ) {
                    SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Playing)
                    SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Playing)
                }
                EventBus.getDefault().post(ReconcilePlaylistPlaybackEvent())
            }
            if (waitForPlaylistDownload) {
                fileLoader.preparePlaylist(
                    updatedSchedule.playlist,
                    "schedule:${updatedSchedule.id}",
                    postUpdate,
                )
            } else {
                postUpdate()
            }
        }
    }
}
