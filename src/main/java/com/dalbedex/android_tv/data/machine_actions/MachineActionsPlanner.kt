/*
 * Runs device actions at scheduled times using a MachineScheduleEngine wired to SharedPreferences
 * storage, Android alarms and Timber logging. schedule and restore hand work to the engine and log
 * any exception instead of passing it on. onAlarm holds a mutex for each alarm delivery. It asks
 * the engine to claim the dispatch named by the intent's revision and due time, then runs that
 * dispatch's entries in order within a 15-second limit. It stops early once the engine no longer
 * treats the revision as current.
 */
package com.dalbedex.android_tv.data.machine_actions

import android.content.Context
import android.content.Intent

import com.dalbedex.android_tv.client.models.MachineSchedule
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduleEngine
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduledAction

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import timber.log.Timber

class MachineActionsPlanner(context: Context) {
    private val appContext: Context = context.applicationContext           // Application context, so no Activity/Service context is kept alive

    /**
     * Held across both the claim and the whole execution, so overlapping onAlarm calls run one
     * after another rather than interleaving actions.
     */
    private val executionMutex = Mutex()

    private val engine = MachineScheduleEngine(
        store = PreferencesMachineScheduleStore(appContext),
        alarm = AndroidMachineScheduleAlarm(appContext),
        log = { Timber.tag(TAG).i(it) },
    )

    /**
     * A schedule the engine refuses is only logged with its contents, and the caller gets no
     * signal that it was dropped.
     */
    fun schedule(machineSchedule: MachineSchedule) {
        try {
            engine.replace(machineSchedule)
        } catch (error: Exception) {
            Timber.tag(TAG).e(error, "rejected schedule=%s", machineSchedule)
        }
    }

    /**
     * Exceptions are logged as restore_failed and swallowed.
     */
    fun restore(recalculate: Boolean = false) {
        try {
            engine.restore(recalculate)
        } catch (error: Exception) {
            Timber.tag(TAG).e(error, "restore_failed")
        }
    }

    suspend fun onAlarm(intent: Intent) {
        executionMutex.withLock {
            // Intents carrying any other action are logged and dropped before the engine is
            // touched.
            if (intent.action != ACTION_ALARM) {
                Timber.tag(TAG).w("stale legacy action=%s", intent.action)
                return@withLock
            }

            // A missing revision extra reaches the engine as null and a missing due time as
            // Long.MIN_VALUE. The engine decides what they mean, and a null dispatch ends the
            // call.
            val dispatch = engine.claim(
                revision = intent.getStringExtra(EXTRA_REVISION),
                dueAtMillis = intent.getLongExtra(EXTRA_DUE_AT, Long.MIN_VALUE),
            ) ?: return@withLock

            // The block returns true both when every entry ran and when it stopped for a
            // superseded revision, so a null result means only that the 15000 ms limit was
            // reached.
            val completed = withTimeoutOrNull(EXECUTION_TIMEOUT_MS.toDuration(DurationUnit.MILLISECONDS)) {
                dispatch.entries.forEach { entry ->
                    if (!engine.isCurrent(dispatch.revision)) {
                        Timber.tag(TAG).i("execution_cancelled revision=%s", dispatch.revision)
                        // Returns from the whole timed block, not just this entry, so no later
                        // entry of a superseded revision runs.
                        return@withTimeoutOrNull true
                    }
                    Timber.tag(TAG).i(
                        "executing revision=%s dueAt=%s action=%s",
                        dispatch.revision,
                        dispatch.dueAt,
                        entry.action,
                    )
                    // DISPLAY_ON passes false and DISPLAY_OFF passes true to switchDeviceState.
                    val result = when (entry.action) {
                        MachineScheduledAction.RESTART      -> ServerInteractionProvider.restartDevice()
                        MachineScheduledAction.SHUTDOWN     -> ServerInteractionProvider.shutdownDevice()
                        MachineScheduledAction.DISPLAY_ON   -> ServerInteractionProvider.switchDeviceState(false)
                        MachineScheduledAction.DISPLAY_OFF  -> ServerInteractionProvider.switchDeviceState(true)
                        // The app restart gives no result, so it is always logged as success=true.
                        MachineScheduledAction.RESTART_APP  -> { ScheduledAppRestart.restart(appContext); true }
                    }
                    Timber.tag(TAG).i(
                        "dispatched revision=%s action=%s success=%s",
                        dispatch.revision,
                        entry.action,
                        result,
                    )
                }
                true
            }
            // A timeout is only logged here, with no retry or rescheduling.
            if (completed == null) {
                Timber.tag(TAG).w(
                    "execution_timeout revision=%s dueAt=%s",
                    dispatch.revision,
                    dispatch.dueAt,
                )
            }
        }
    }

    companion object {
        const val ACTION_ALARM = "com.dalbedex.android_tv.MACHINE_SCHEDULE_ALARM"
        const val EXTRA_REVISION = "machine_schedule_revision"
        const val EXTRA_DUE_AT = "machine_schedule_due_at"
        private const val TAG = "MachineActionsPlanner"
        const val EXECUTION_TIMEOUT_MS = 15_000L
    }
}
