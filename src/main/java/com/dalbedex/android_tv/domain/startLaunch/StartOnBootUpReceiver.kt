/*
 * Launches OriginActivity in a new task when the device finishes booting; other broadcasts are
 * ignored.
 */
package com.dalbedex.android_tv.domain.startLaunch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import timber.log.Timber

class StartOnBootUpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.i("onEvent_intent.action.BOOT_COMPLETED received in MAWI App")
        val action = intent?.action ?: return
        // The log line above runs for every broadcast, but only BOOT_COMPLETED starts the
        // activity. NEW_TASK is needed because a receiver has no activity task.
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            val startActivityIntent = Intent(context, OriginActivity::class.java)
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(startActivityIntent)
        }
    }
}
