/*
 * Receives schedule alarm broadcasts, checks the action with ScheduleAlarmScheduler, parses the
 * event and schedule from the intent, and hands both to ScheduleDispatcher; intents with another
 * action or missing data are logged and dropped.
 */
package com.dalbedex.android_tv.data.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.Date

import timber.log.Timber

class ScheduleAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Timber.tag(TAG).i("onReceive() action=%s, now=%s", intent?.action, Date())
        if (!ScheduleAlarmScheduler.isAlarmIntent(intent)) {
            Timber.tag(TAG).w("onReceive() ignored because action is not alarm trigger")
            return
        }
        val event = ScheduleAlarmScheduler.parseEvent(intent)
        val schedule = ScheduleAlarmScheduler.parseSchedule(intent)
        Timber.tag(TAG).i("onReceive() parsed event=%s, scheduleId=%s", event, schedule?.id)
        // Both values are required, so a failed parse of either one drops the alarm without
        // dispatching anything.
        if (event == null || schedule == null) {
            Timber.tag(TAG).e("onReceive() event or schedule is null")
            return
        }
        ScheduleDispatcher.dispatchTrigger(context.applicationContext, event, schedule)
    }

    companion object {
        private const val TAG = "ScheduleAlarmReceiver"
    }
}
