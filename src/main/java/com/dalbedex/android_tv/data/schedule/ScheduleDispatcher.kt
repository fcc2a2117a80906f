/*
 * Forwards a fired schedule trigger to ScheduleEventReceiver as an explicit broadcast, carrying
 * the event name and the schedule serialized to JSON with Gson.
 */
package com.dalbedex.android_tv.data.schedule

import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.TokenEvent
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.contentManager.schedule.receiver.ScheduleEventReceiver

import java.util.Date

import timber.log.Timber

object ScheduleDispatcher {
    private const val TAG = "ScheduleDispatcher"

    fun dispatchTrigger(context: Context, event: TokenEvent, schedule: Schedule) {
        Timber.tag(TAG).i("dispatchTrigger() event=%s; scheduleId=%s; now=%s", event, schedule.id, Date())
        val json = Gson().toJson(schedule)
        val intent = Intent(context.applicationContext, ScheduleEventReceiver::class.java).apply {
            action = "com.dalbedex.android_tv.ScheduleAction"
            // The event is sent as its enum name under a key equal to the action string, and the
            // schedule goes as JSON under scheduleJson.
            putExtra("com.dalbedex.android_tv.ScheduleAction", event.name)
            putExtra("scheduleJson", json)
        }
        context.applicationContext.sendBroadcast(intent)
    }
}
