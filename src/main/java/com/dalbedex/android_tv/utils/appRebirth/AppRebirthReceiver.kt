package com.dalbedex.android_tv.utils.appRebirth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dalbedex.android_tv.data.machine_actions.ScheduledAppRestart

import timber.log.Timber

/**
 * Receives the daily alarm of AppRebirthScheduler and restarts the app through the restart helper
 * process.
 */
class AppRebirthReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AppRebirthScheduler.ACTION_APP_REBIRTH) return
        Timber.tag("AppRebirthScheduler").i("onReceive(): daily app restart")
        ScheduledAppRestart.restart(context.applicationContext)
    }
}
