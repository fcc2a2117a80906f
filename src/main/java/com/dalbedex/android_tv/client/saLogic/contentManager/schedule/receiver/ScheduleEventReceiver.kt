/*
 * Handles schedule alarm broadcasts that carry a TokenEvent name and a Gson-encoded Schedule. A
 * Start event starts playback through PlaybackStateCoordinator only when the repository reports
 * the schedule active and still stores it. A Stop event ignores schedules that are gone or still
 * inside an active occurrence. Otherwise it stops playback and requests a snapshot sync when no
 * other schedule is active, or it switches to the remaining active schedule with the highest id.
 * Every Stop path, early returns and exceptions included, then reschedules alarms off the main
 * thread while goAsync keeps the broadcast alive.
 */
package com.dalbedex.android_tv.client.saLogic.contentManager.schedule.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.TokenEvent
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerSchedulerService
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.observers.ScheduleEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class ScheduleEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.tag(TAG).d("onReceive()")
        // Only broadcasts whose action is "com.dalbedex.android_tv.ScheduleAction" are handled; any
        // other intent or a null intent is dropped without reply.
        if (intent != null && intent.action == "com.dalbedex.android_tv.ScheduleAction") {
            // The event name is read from an extra whose key is the same string as the action.
            val eventString = intent.getStringExtra("com.dalbedex.android_tv.ScheduleAction");
            Timber.tag(TAG).d("eventString=$eventString")
            val scheduleJson = intent.getStringExtra("scheduleJson")
            // Gson returns null for a null scheduleJson. Both events need a non-null Schedule here
            // because each of them dereferences it.
            val schedule = Gson().fromJson(scheduleJson, Schedule::class.java)

            // valueOf throws IllegalArgumentException for a name that is not a TokenEvent. A
            // missing extra becomes null and reaches the no-op branch below.
            when (eventString?.let { TokenEvent.valueOf(it) }) {
                TokenEvent.Start -> {
                    val scheduleRepo = UnitOfWork().schedulesRepository
                    val isActive = scheduleRepo.isActiveSchedule(schedule!!)
                    Timber.tag(TAG).i("isActiveSchedule=$isActive")

                    if (isActive) {
                        // The schedule is reloaded by id, so playback starts from the stored
                        // record rather than from the copy carried in the intent.
                        val startSchedule = UnitOfWork().schedulesRepository.getOne(schedule.id)

                        if (startSchedule != null) {
                            val started = PlaybackStateCoordinator.startSchedule(
                                schedule = startSchedule,
                                reason = "receiver-start"
                            )
                            // The event is posted only when the coordinator reports that it
                            // actually started, so subscribers never hear of a start that did
                            // nothing.
                            if (started) {
                                EventBus.getDefault().post(
                                    ScheduleEvent(
                                        TokenEvent.Start,
                                        false
                                    )
                                )
                            }
                        } else {
                            Timber.tag(TAG).e("No schedule was found for this task")
                            TestLog.w(
                                "ScheduleEventReceiver.Start repository schedule missing schedule=" +
                                    TestLog.scheduleSummary(schedule)
                            )
                        }
                    }
                }
                TokenEvent.Stop -> {
                    // The try/finally makes rescheduleLocally run after the two early returns
                    // below and after any exception thrown in this block.
                    try {
                        // Ignore stop alarms for schedules that are no longer stored.
                        val scheduleRepo = UnitOfWork().schedulesRepository
                        val persistedSchedule = scheduleRepo.getOne(schedule.id)
                        if (persistedSchedule == null) {
                            TestLog.w(
                                "SCHEDULE_STALE_STOP_ALARM_IGNORED schedule=" +
                                    TestLog.scheduleSummary(schedule)
                            )
                            return
                        }

                        // While the stored schedule is still inside an active time window, this
                        // alarm is treated as stale and playback is left running.
                        if (com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicy.isActive(persistedSchedule)) {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SCHEDULE_STALE_STOP_ACTIVE_OCCURRENCE scheduleId=${schedule.id} " +
                                        "active=${com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicy.activeOccurrence(persistedSchedule)}"
                                )
                            }
                            return
                        }

                        // Compute possible next schedule first (excluding the stopping one).
                        val next = scheduleRepo.getActiveSchedules()
                            .filter { it.id != schedule.id }

                        // Log summary before taking action.
                        val ids = next.map { it.id }
                        Timber.tag(TAG).i("activeScheduleIdsExcludingStopping=%s", ids)
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SCHEDULE_END_RECONCILE stoppingId=${schedule.id} nextActiveIds=$ids"
                            )
                        }

                        if (next.isEmpty()) {
                            // No other active schedule -> stop playlist actually.
                            val stopped = PlaybackStateCoordinator.stopSchedule(
                                schedule = persistedSchedule,
                                reason = "receiver-stop"
                            )
                            if (stopped) {
                                EventBus.getDefault().post(
                                    ScheduleEvent(
                                        TokenEvent.Stop,
                                        false
                                    )
                                )
                            }
                            // The sync is requested whether or not the stop succeeded, and its key
                            // carries the schedule id.
                            val synced = com.dalbedex.android_tv.domain.schedule.ScheduleSnapshotSyncTrigger
                                .request("last-end-schedule-${schedule.id}")
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SCHEDULE_END_SYNC_REQUESTED scheduleId=${schedule.id} requested=$synced"
                                )
                            }
                        } else {
                            // Another schedule is already active.
                            // Defense: if multiple remain, log for investigation but switch anyway.
                            val nextIds = next.map { it.id }
                            if (next.size > 1) {
                                TestLog.e(
                                    message = "SCHEDULE_END_OVERLAP stoppingId=${schedule.id} nextActiveIds=$nextIds"
                                )
                            }

                            // The highest id wins. For example, remaining ids [3, 7] choose 7.
                            // next is non-empty here, so chosen is non-null, and the elvis to
                            // false only covers the type.
                            val chosen = next.maxByOrNull { it.id }
                            val switched = chosen?.let {
                                PlaybackStateCoordinator.startSchedule(
                                    schedule = it,
                                    reason = "receiver-stop-next-active"
                                )
                            } ?: false
                            // As with Start, subscribers hear of the switch only when the
                            // coordinator confirms it.
                            if (switched) {
                                EventBus.getDefault().post(
                                    ScheduleEvent(
                                        TokenEvent.Start,
                                        false
                                    )
                                )
                            }
                        }
                    } finally {
                        rescheduleLocally(context, schedule.id)
                    }
                }
                // A null event name does nothing. rescheduleLocally is skipped too, because it
                // runs only in the Stop branch.
                null -> Unit
            }
        }
    }

    private fun rescheduleLocally(context: Context?, scheduleId: Int) {
        // A null context returns before goAsync is called, so no pending result is left open.
        val appContext = context?.applicationContext ?: return
        // goAsync lets the broadcast outlive onReceive. The finally below calls finish exactly
        // once on both the success path and the failure path.
        val pendingResult = goAsync()
        // Each call creates its own scope on the IO dispatcher, and nothing keeps a handle to
        // cancel it.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                TimerSchedulerService.rescheduleAndReconcile(
                    context = appContext,
                    reason = "receiver-stop-$scheduleId",
                )
            } catch (exception: Throwable) {
                Timber.tag(TAG).e(exception, "Local schedule reconciliation failed after STOP")
                TestLog.e(
                    exception,
                    "ScheduleEventReceiver.Stop.localReconcileFailed scheduleId=$scheduleId",
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val TAG = "ScheduleEventReceiver"
    }
}
