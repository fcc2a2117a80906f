package com.dalbedex.android_tv.data.machine_actions

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduleAlarm

import java.time.Instant

import timber.log.Timber

/**
 * Wall-clock wakeup of the machine schedule: one exact RTC_WAKEUP alarm that delivers
 * [MachineActionsPlanner.ACTION_ALARM] with the revision and due time to [MachineActionReceiver].
 * Where exact alarms are not allowed (API 31+ without the permission) an inexact one is set.
 */
class AndroidMachineScheduleAlarm(context: Context) : MachineScheduleAlarm {
    private val appContext: Context = context.applicationContext

    override fun arm(revision: String, at: Instant) {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = pendingIntent(
            Intent(appContext, MachineActionReceiver::class.java)
                .setAction(MachineActionsPlanner.ACTION_ALARM)
                .putExtra(MachineActionsPlanner.EXTRA_REVISION, revision)
                .putExtra(MachineActionsPlanner.EXTRA_DUE_AT, at.toEpochMilli())
        )
        // canScheduleExactAlarms exists from API 31. Below that level, exact alarms need no
        // permission.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        if (canExact) {
            // Also fires in Doze. The inexact fallback may be delivered later than the requested
            // time.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), pendingIntent)
        }
        Timber.tag(TAG).i("armed revision=%s at=%s exact=%s", revision, at, canExact)
    }

    override fun cancel() {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Extras are not part of the PendingIntent match, so component and action find the armed one.
        val pendingIntent = pendingIntent(
            Intent(appContext, MachineActionReceiver::class.java).setAction(MachineActionsPlanner.ACTION_ALARM)
        )
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent as well means the next arm creates a fresh one.
        pendingIntent.cancel()
    }

    /**
     * The same request code and intent give the same PendingIntent. Arming again therefore
     * replaces the earlier alarm, and FLAG_UPDATE_CURRENT replaces its extras.
     */
    private fun pendingIntent(intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    companion object {
        private const val TAG = "MachineActionsPlanner"
        private const val REQUEST_CODE = 7301
    }
}
