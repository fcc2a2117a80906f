package com.dalbedex.android_tv.client.services.singletones

import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerSchedulerService
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.domain.schedule.ScheduleSnapshotPlanner
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide singleton; snapshot timestamps use the elapsed-realtime clock, so they are
 * unaffected by wall-clock changes.
 */
object SignalRService {
    private const val LOG_TAG = "SignalRService"
    private const val PLAYBACK_LOG_TAG = "SchedulePlayback"
    /**
     * Serializes reconnect syncs so two overlapping reconnects cannot fetch and apply snapshots in
     * interleaved order.
     */
    private val scheduleSnapshotSyncMutex = Mutex()
    private val lastScheduleSnapshotRequestAtMs = AtomicLong(0L)
    private val lastScheduleSnapshotSuccessAtMs = AtomicLong(0L)
    internal val postRegistrationJobLock = Any()

    /**
     * Returns null when canApply reports the caller stale; otherwise returns the local machine
     * merged with server monitor data, even when the server fetch returned null.
     */
    private suspend fun syncMachineOnReconnect(
        localMachine: Machine,
        canApply: () -> Boolean = { true },
    ): Machine? =
        scheduleSnapshotSyncMutex.withLock {
            val updatedMachine = ServerInteractionProvider.syncMachineWithServer()
            Timber.tag(LOG_TAG)
                .i(" syncMachineOnReconnect() server machine =$updatedMachine")
                .also { Timber.tag(LOG_TAG).i("syncMachineOnReconnect() local machine = $localMachine") }
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("SignalRService.syncMachineOnReconnect server=${TestLog.syncSummary(updatedMachine)}")
            }
            // The lock is taken after the server call returns, so a slow network request never
            // holds postRegistrationJobLock; only the staleness check and the local writes run
            // under it.
            synchronized(postRegistrationJobLock) {
                // The caller may have gone stale while the server request was running
                if (!canApply()) {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.syncMachineOnReconnect.applySkippedStale localMachine=${TestLog.formatValue(localMachine)}"
                        )
                    }
                    return null
                }

                // Runs before the null check below, so a failed fetch still logs
                // SCHEDULE_SYNC_FETCH_FAILED but leaves local schedules untouched.
                applyAuthoritativeScheduleSnapshot(updatedMachine, "reconnect")
                var matchingMachineTitle: String? = null
                var matchingMachineCategoryId: Int? = null
                // Monitors are matched by screenId. Title and category come from whichever matched
                // profile is processed last, so with several matches the final monitor wins.
                val matchedMonitorList =
                    localMachine.monitors?.map { monitor ->
                        updatedMachine?.monitorProfiles?.firstOrNull { it.screenId == monitor.screenId }?.let {
                            matchingMachineTitle = it.machine?.title
                            matchingMachineCategoryId = it.machine?.categoryId
                            return@map monitor.copy(
                                title = it.title,
                                assignedPlaylistId = it.assignedPlaylistId,
                                assignedPlaylist = it.assignedPlaylist,
                            )
                        }

                        monitor
                    } ?: emptyList()

                val updatedLocalMachine =
                    localMachine.copy(
                        title = matchingMachineTitle ?: localMachine.title,
                        categoryId = matchingMachineCategoryId ?: localMachine.categoryId,
                        monitors = matchedMonitorList,
                    )

                // Category is stored only when the server supplied one that differs from the local
                // value; a null server category never overwrites what is stored.
                if (localMachine.categoryId != matchingMachineCategoryId) {
                    matchingMachineCategoryId?.let {
                        MachineManager.storeMachineCategoryId(it)
                    }
                }

                val serverMachineTitle = matchingMachineTitle
                // A server title change is pushed into every preference that caches it, including
                // the title of each frame in the stored screenFrames JSON.
                if (serverMachineTitle != localMachine.title && serverMachineTitle != null) {
                    updatePreference("locationName", serverMachineTitle)
                    updatePreference("monitor_title", serverMachineTitle)

                    val screenFramesJson =
                        SharedPreferencesManager.getValue(
                            "screenFrames",
                        )
                    val containerType =
                        object : TypeToken<ScreenFramesContainer>() {}.type
                    // Gson returns null for a null or empty string, which this non-null
                    // declaration does not allow, so screenFrames is expected to be already stored
                    // here.
                    val frameContainer: ScreenFramesContainer =
                        Gson().fromJson(screenFramesJson, containerType)
                    val updatedContainer =
                        frameContainer.copy(
                            screens = frameContainer.screens?.map { it.copy(title = serverMachineTitle) },
                        )
                    updatePreference("screenFrames", Gson().toJson(updatedContainer))
                }

                // Persisting and re-applying the monitor snapshot happen only when the server
                // answered; with a null response the merged copy is returned but not saved.
                if (updatedMachine != null) {
                    MachineManager.saveMachineData(updatedLocalMachine)
                    applyCurrentMonitorSnapshotOnReconnect(updatedLocalMachine)
                }
                return updatedLocalMachine
            }
        }

    /**
     * Returns false without side effects when the snapshot is null; otherwise replaces all stored
     * schedules with the planned list and returns true.
     */
    internal fun applyAuthoritativeScheduleSnapshot(
        updatedMachine: MachineSynchPackage?,
        reason: String,
    ): Boolean {
        if (updatedMachine == null) {
            TestLog.w(
                "SCHEDULE_SYNC_FETCH_FAILED " +
                    "reason=$reason result=null " +
                    "localIds=${UnitOfWork().schedulesRepository.getAll().map { it.id }}"
            )
            return false
        }

        val localSchedulesBeforeSync = UnitOfWork().schedulesRepository.getAll()
        val plan = ScheduleSnapshotPlanner.create(
            localSchedules = localSchedulesBeforeSync,
            serverSchedules = updatedMachine.activeSchedules,
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag")
                .i(
                    "SCHEDULE_SNAPSHOT_DIFF reason=$reason lastUpdated=${updatedMachine.lastUpdated} " +
                        "localIds=${localSchedulesBeforeSync.map { it.id }} " +
                        "serverIds=${updatedMachine.activeSchedules.map { it.id }} " +
                        "added=${plan.addedIds} replaced=${plan.replacedIds} " +
                        "removed=${plan.removedIds} duplicates=${plan.duplicateIds}",
                )
        }
        // Duplicate ids are logged, not rejected; the planned schedule list is still written.
        if (plan.duplicateIds.isNotEmpty()) {
            TestLog.e(
                message = "SCHEDULE_SNAPSHOT_DUPLICATE_IDS " +
                    "reason=$reason duplicateIds=${plan.duplicateIds} " +
                    "serverIds=${updatedMachine.activeSchedules.map { it.id }}",
            )
        }

        // The order is rewrite, then prepare playlists, then reconcile the manual override, so the
        // later steps see the new schedule set.
        UnitOfWork().schedulesRepository.reWriteAll(plan.schedules)
        prepareSchedulePlaylists(plan.schedules)
        PlaybackStateCoordinator.reconcileManualOverride(plan.schedules, "authoritative-$reason")

        val storedSchedulesAfterSync = UnitOfWork().schedulesRepository.getAll()
        val expectedScheduleIds = plan.schedules.map { it.id }
        val actualScheduleIds = storedSchedulesAfterSync.map { it.id }
        // Read-back check that the store holds exactly the planned ids in the planned order; a
        // mismatch is only logged.
        if (actualScheduleIds != expectedScheduleIds) {
            TestLog.e(
                message = "SCHEDULE_SNAPSHOT_STORE_MISMATCH " +
                    "reason=$reason expectedIds=$expectedScheduleIds actualIds=$actualScheduleIds",
            )
        }

        val activeSchedulesAfterSync = UnitOfWork().schedulesRepository.getActiveSchedules()
        // More than one active schedule means overlapping time windows; this is reported, and
        // playback selection is left to later steps.
        if (activeSchedulesAfterSync.size > 1) {
            TestLog.e(
                message = "SCHEDULE_SNAPSHOT_ACTIVE_OVERLAP " +
                    "reason=$reason activeIds=${activeSchedulesAfterSync.map { it.id }} " +
                    "active=${activeSchedulesAfterSync.map { TestLog.scheduleSummary(it) }}",
            )
        }

        val currentSchedule = getCurrentPlayingSchedule()
        val updatedSchedule = currentSchedule?.let { current ->
            plan.schedules.firstOrNull { it.id == current.id }
        }
        // The playing schedule is refreshed only if it still exists in the new snapshot; a removed
        // schedule is left for the timer service to replace.
        if (SharedPreferencesManager.getIsSchedulePlaying() && currentSchedule != null && updatedSchedule != null) {
            refreshCurrentScheduleSnapshotIfChanged(
                reason = "authoritative-$reason",
                currentSchedule = currentSchedule,
                updatedSchedule = updatedSchedule,
                waitForPlaylistDownload = true,
            )
        }

        // Both timestamps get the same instant, so a successful apply also counts as the most
        // recent request.
        val nowMs = SystemClock.elapsedRealtime()
        lastScheduleSnapshotSuccessAtMs.set(nowMs)
        lastScheduleSnapshotRequestAtMs.set(nowMs)
        Timber.tag(PLAYBACK_LOG_TAG).i(
            "event=snapshot_applied count=%s added=%s replaced=%s removed=%s reason=%s",
            actualScheduleIds.size,
            plan.addedIds.size,
            plan.replacedIds.size,
            plan.removedIds.size,
            reason,
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag")
                .i(
                    "SCHEDULE_SNAPSHOT_APPLIED reason=$reason lastUpdated=${updatedMachine.lastUpdated} " +
                        "storedIds=$actualScheduleIds activeIds=${activeSchedulesAfterSync.map { it.id }} " +
                        "added=${plan.addedIds} replaced=${plan.replacedIds} removed=${plan.removedIds}",
                )
        }
        // Restarted after every successful apply so the scheduler picks up the rewritten
        // schedules.
        TimerSchedulerService.startService(MawiOriginApp.getAppContext())
        return true
    }

}
