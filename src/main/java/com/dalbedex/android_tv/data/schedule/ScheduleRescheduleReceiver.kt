/*
 * Re-runs schedule alarm setup when a system broadcast arrives, calling
 * TimerSchedulerService.rescheduleAndReconcile on a background thread with a reason built from the
 * action. On Android 12 and later, a change in exact-alarm permission leads to rescheduling only
 * if exact alarms are now allowed. Any other action, including a null one, goes straight to
 * rescheduling.
 */
package com.dalbedex.android_tv.data.schedule

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.dalbedex.android_tv.client.services.singletones.timerService.TimerSchedulerService

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import timber.log.Timber

class ScheduleRescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive after onReceive returns so the coroutine can finish;
        // the finally block calls finish on every path, including the early return and errors.
        val pending = goAsync()
        val appContext = context.applicationContext
        val action = intent?.action
        Timber.tag(TAG).i("onReceive() action=%s, now=%s", action, Date())
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
                        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        val canExact = alarmManager.canScheduleExactAlarms()
                        Timber.tag(TAG).i("onReceive() exact alarm permission state changed; canScheduleExactAlarms=%s", canExact)
                        if (!canExact) {
                            Timber.tag(TAG).w("onReceive() exact alarm permission not granted; skip reschedule")
                            return@launch
                        }
                    }
                }
                // A null action gives the reason system-unknown.
                TimerSchedulerService.rescheduleAndReconcile(appContext, reason = "system-${action ?: "unknown"}")
            } catch (t: Throwable) {
                Timber.tag(TAG).e(t, "onReceive() reschedule failed")
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "ScheduleRescheduleReceiver"
    }
}
