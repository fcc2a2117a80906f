/*
 * Keeps schedule alarms and schedule-driven playback in step with the stored schedules. A start
 * request may carry one schedule as JSON; onStartCommand decodes it on an IO coroutine and calls
 * rescheduleAndReconcile, which holds a process-wide mutex while it runs its steps. It first stops
 * an edited schedule that is playing but no longer active, then re-arms all alarms, then picks one
 * active schedule to start, refresh or leave alone. The playing schedule is read back from shared
 * preferences as JSON under "SchedulePlayList", and the refresh path writes it there again.
 */
package com.dalbedex.android_tv.client.services.singletones.timerService

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.TokenEvent
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaylistSnapshotComparator
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaylistPolicy
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.schedule.ScheduleAlarmScheduler
import com.dalbedex.android_tv.data.schedule.ScheduleDispatcher
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.observers.ReconcilePlaylistPlaybackEvent
import com.dalbedex.android_tv.observers.UpdatePlaylistDataDynamicEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class TimerSchedulerService : Service() {
    /**
     * SupervisorJob keeps one failed start-command coroutine from cancelling the others; onDestroy
     * cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        private const val TAG = "TimerSchedulerService"
        const val SCHEDULE_ARGUMENT = "com.dalbedex.android_tv.ScheduleAction"
        const val SCHEDULE_ACTION = "com.dalbedex.android_tv.ScheduleAction"
        // Lives in the companion, so one lock is shared by every caller in the process and
        // overlapping reconciles run one at a time; Mutex is not reentrant, so nothing inside the
        // lock may call rescheduleAndReconcile again.
        private val reconciliationMutex = Mutex()

        suspend fun rescheduleAndReconcile(
            context: Context,
            overrideSchedule: Schedule? = null,
            reason: String = "schedule-reconcile"
        ) = reconciliationMutex.withLock {
            val appCtx = context.applicationContext
            // The stop check runs before alarms are rebuilt, so a playing schedule that was edited
            // to no longer cover the present stops first.
            overrideSchedule?.let { stopUpdatedScheduleIfNeeded(appCtx, it) }
            ScheduleAlarmScheduler.rescheduleAll(appCtx, overrideSchedule)
            // reconcileActiveScheduleState returns false only after dispatching an immediate
            // START, so the playback reconcile event is skipped only in that case.
            if (reconcileActiveScheduleState(appCtx, reason)) {
                EventBus.getDefault().post(ReconcilePlaylistPlaybackEvent())
            }
        }

        private fun stopUpdatedScheduleIfNeeded(context: Context, newSchedule: Schedule) {
            // isSchedulePlaying is only logged; the STOP decision uses just the stored schedule id
            // and the repository's active check.
            val isActiveSchedule = UnitOfWork().schedulesRepository.isActiveSchedule(newSchedule)
            val isSchedulePlaying = SharedPreferencesManager.getIsSchedulePlaying()
            val currentSchedule = getCurrentPlayingSchedule()

            Timber.tag(TAG).i(
                "stopUpdatedScheduleIfNeeded() scheduleId=%s, isActiveSchedule=%s, isSchedulePlaying=%s, currentPlayingScheduleId=%s",
                newSchedule.id,
                isActiveSchedule,
                isSchedulePlaying,
                currentSchedule?.id
            )

            // Example: stored playing schedule id 7 and edited schedule 7 now inactive gives STOP;
            // an edited schedule 8 changes nothing, even if it is inactive.
            if (currentSchedule?.id == newSchedule.id && !isActiveSchedule) {
                Timber.tag(TAG).i(
                    "stopUpdatedScheduleIfNeeded() dispatching STOP for updated inactive scheduleId=%s",
                    newSchedule.id
                )
                ScheduleDispatcher.dispatchTrigger(context.applicationContext, TokenEvent.Stop, newSchedule)
            }
        }

        // Returns false only when an immediate START was dispatched; otherwise playback should be reconciled.
        private fun reconcileActiveScheduleState(context: Context, reason: String): Boolean {
            val allSchedules = UnitOfWork().schedulesRepository.getAll()
            // Manual overrides are settled against the full schedule list before the active list
            // is read, so the override check below sees the updated state.
            PlaybackStateCoordinator.reconcileManualOverride(allSchedules, reason)

            val activeSchedules = UnitOfWork().schedulesRepository.getActiveSchedules()
            val isSchedulePlaying = SharedPreferencesManager.getIsSchedulePlaying()
            val currentSchedule = getCurrentPlayingSchedule()

            Timber.tag(TAG).i(
                "reconcileActiveScheduleState() activeScheduleIds=%s, isSchedulePlaying=%s, currentPlayingScheduleId=%s",
                activeSchedules.map { it.id },
                isSchedulePlaying,
                currentSchedule?.id
            )

            // With nothing active, stale playback is stopped and true is returned so the caller
            // still posts the reconcile event.
            if (activeSchedules.isEmpty()) {
                Timber.tag(TAG).i("reconcileActiveScheduleState() no active schedules right now")
                PlaybackStateCoordinator.stopStaleSchedulePlayback("timer-reconcile-no-active")
                return true
            }

            // Overlap is only logged; one schedule is still chosen below.
            if (activeSchedules.size > 1) {
                TestLog.e(
                    null,
                    "SCHEDULE_RECONCILE_OVERLAP activeIds=${activeSchedules.map { it.id }} currentPlayingScheduleId=${currentSchedule?.id}"
                )
            }

            // Prefers the schedule already playing if it is still active, else the highest id.
            // Example: active ids 3 and 9 with 3 playing gives 3; with 5 or nothing playing it
            // gives 9. The list is non-empty here, so maxBy does not throw.
            val targetSchedule = activeSchedules.firstOrNull { it.id == currentSchedule?.id }
                ?: activeSchedules.maxBy { it.id }

            // A manual override on the chosen schedule leaves playback as it is, but the caller
            // still posts the reconcile event.
            if (PlaybackStateCoordinator.hasManualOverrideFor(targetSchedule)) {
                Timber.tag(TAG).i(
                    "reconcileActiveScheduleState() skipped by manual override; scheduleId=%s",
                    targetSchedule.id
                )
                return true
            }

            // The same schedule is already running, so its stored copy is only refreshed, with no
            // new START.
            if (isSchedulePlaying && currentSchedule?.id == targetSchedule.id) {
                Timber.tag(TAG).i(
                    "reconcileActiveScheduleState() active schedule is already playing; scheduleId=%s",
                    targetSchedule.id
                )
                refreshAlreadyPlayingScheduleIfChanged(targetSchedule, currentSchedule)
                return true
            }

            Timber.tag(TAG).i(
                "reconcileActiveScheduleState() dispatching immediate START for active scheduleId=%s",
                targetSchedule.id
            )
            ScheduleDispatcher.dispatchTrigger(context.applicationContext, TokenEvent.Start, targetSchedule)
            return false
        }

        private fun refreshAlreadyPlayingScheduleIfChanged(activeSchedule: Schedule, currentSchedule: Schedule?) {
            // A missing stored schedule means there is nothing to compare against.
            if (currentSchedule == null) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("TimerSchedulerService.refreshAlreadyPlayingScheduleIfChanged skipped current null")
                }
                return
            }

            val playlistSnapshotChanged = hasPlaylistSnapshotChanged(currentSchedule.playlist, activeSchedule.playlist)
            // Any difference in the serialized JSON counts as a change, including one outside the
            // playlist.
            val scheduleChanged = Gson().toJson(currentSchedule) != Gson().toJson(activeSchedule)

            if (!playlistSnapshotChanged && !scheduleChanged) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("TimerSchedulerService.refreshAlreadyPlayingScheduleIfChanged skipped no changes scheduleId=${activeSchedule.id}")
                }
                return
            }

            // Written on either kind of change, under the same key getCurrentPlayingSchedule
            // reads, so later reconciles compare against the newest copy.
            SharedPreferencesManager.saveValue("SchedulePlayList", Gson().toJson(activeSchedule))
            SharedPreferencesManager.savePlayingPlaylist(activeSchedule.playlist)
            SharedPreferencesManager.savePlayingPlaylistTitle(activeSchedule.playlist.playlistTitle)

            // Only rendering-relevant playlist changes reload the running playlist; a change to
            // other schedule fields just updates storage.
            if (playlistSnapshotChanged) {
                EventBus.getDefault().post(UpdatePlaylistDataDynamicEvent())
            }
        }

        private fun hasPlaylistSnapshotChanged(currentPlaylist: Playlist?, newPlaylist: Playlist?): Boolean {
            // The comparator alone decides the result; the split-policy check affects only
            // logging.
            val changed = PlaylistSnapshotComparator.hasRenderingChanges(currentPlaylist, newPlaylist)
            if (changed && (
                    SplitPlaylistPolicy.containsSupportedSplit(currentPlaylist) ||
                        SplitPlaylistPolicy.containsSupportedSplit(newPlaylist)
                    )
            ) {
                Timber.tag("SplitPlayback").i(
                    "event=snapshot_changed source=timer-scheduler currentPlaylistId=%s updatedPlaylistId=%s",
                    currentPlaylist?.id,
                    newPlaylist?.id
                )
            }
            return changed
        }

        // Intent extra key for the schedule JSON that startService writes and onStartCommand
        // reads.
        private const val SCHEDULE = "schedule"
        private fun getCurrentPlayingSchedule(): Schedule? {

            val currentPlayingSchedule = SharedPreferencesManager.getValue("SchedulePlayList")

            // An empty stored value, or JSON that fails to parse, yields null, which callers treat
            // as no schedule playing.
            return if (currentPlayingSchedule.isEmpty())
            {
                Timber.tag(TAG).i("getCurrentPlayingSchedule() empty")
                 null
            }
            else
            {
                val schedule = try {
                    Gson().fromJson(currentPlayingSchedule, Schedule::class.java)
                } catch (t: Throwable) {
                    Timber.tag(TAG).e(t, "getCurrentPlayingSchedule() parse error")
                    null
                }
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("TimerSchedulerService.getCurrentPlayingSchedule schedule=${TestLog.scheduleSummary(schedule)}")
                }
                schedule
            }
        }

        // Without a schedule, the service runs a full reconcile with no override.
        fun startService(context: Context, schedule: Schedule? = null) {
            Timber.tag(TAG).d("startService() called with schedule=%s",schedule)
            val startIntent = Intent(context, TimerSchedulerService::class.java)

            if (schedule != null)
                startIntent.putExtra(SCHEDULE, Gson().toJson(schedule))

            context.startService(startIntent)
        }

        // Clears the schedule's manual override and its alarm, then starts the service with no
        // schedule so the remaining schedules are reconciled.
        fun stopSchedule(context: Context, event: TokenEvent = TokenEvent.Stop, schedule: Schedule) {
            Timber.tag(TAG).d("stopSchedule() scheduleId=%s",schedule.id)
            PlaybackStateCoordinator.clearManualOverrideFor(schedule.id, "schedule-removed")
            ScheduleAlarmScheduler.cancelSchedule(context.applicationContext, schedule.id)
            startService(context.applicationContext)
        }
    }

    /**
     * Started-only service; binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.tag(TAG).i("onStartCommand() flags=%s, startId=%s, intent=%s",flags,startId,intent)
        intent?.getStringExtra("action")
        intent?.getStringExtra(SCHEDULE)
        // The work runs on the IO scope, so onStartCommand returns right away.
        serviceScope.launch {
            try {
                // A null intent or any action other than "stop" leads to a reconcile; a JSON parse
                // failure is caught below and logged.
                if (intent?.getStringExtra("action") != "stop") {
                    val overrideSchedule = intent?.getStringExtra(SCHEDULE)?.let {
                        Gson().fromJson(it, Schedule::class.java)
                    }
                    rescheduleAndReconcile(applicationContext, overrideSchedule, "timer-service")
                } else {
                    // The "stop" branch is only reached with a non-null intent; -1 marks a missing
                    // id, so no alarm is cancelled then.
                    val id = intent!!.getIntExtra("scheduleId", -1)
                    Timber.tag(TAG).i("onStartCommand() stop action, scheduleId=%s", id)
                    if (id != -1) {
                        ScheduleAlarmScheduler.cancelSchedule(applicationContext, id)
                    }
                    stopSelf(startId)
                }
            } catch (e: Throwable) {
                Timber.tag(TAG).e(e, "onStartCommand() failed")
                TestLog.e(e, "TimerSchedulerService.onStartCommand failed")
            } finally {
                // Runs on every path. stopSelf with a startId stops the service only if no newer
                // start request has arrived since, so a later request keeps it alive.
                stopSelf(startId)
            }
        }
        // After being killed, the system does not recreate the service unless a new start request
        // arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Timber.tag(TAG).i("onDestroy()")
        // Cancels any coroutines still running from earlier start commands.
        serviceScope.cancel()
        super.onDestroy()
    }
}
