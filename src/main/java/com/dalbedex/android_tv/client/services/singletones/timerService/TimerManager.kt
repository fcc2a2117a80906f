/*
 * Starts and stops TimerService. startService first scans the running services for TimerService by
 * class name and does nothing if it finds it. Otherwise it writes the "stopService" preference as
 * "false", then starts the service with the frame data as the "screenFrames" extra, retrying once
 * on failure. stopTimer asks the system to stop the same service component.
 */
package com.dalbedex.android_tv.client.services.singletones.timerService

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.microsoft.appcenter.crashes.Crashes
import timber.log.Timber

object TimerManager {
    private const val TAG = "TimerManager"

    fun stopTimer(context: Context) {
        Timber.tag(TAG).d("Stop Timer Service via TimerManager")

        // The intent is built on the application context, while the caller's context issues the
        // stop. Both name the same TimerService component.
        val serviceIntent = Intent(MawiOriginApp.appContext, TimerService::class.java)
        serviceIntent.putExtra("stopService", true)
        context.stopService(serviceIntent)
    }

    fun startService(
        context: Context,
        data: String,
    ) {
        // When the service is already running, the new data is not sent to it at all.
        val alreadyRunning = isServiceRunning(context, TimerService::class.java)
        if (alreadyRunning) {
            Timber.tag(TAG).d("Timer Service is already running, not starting again.")
            return
        }

        val serviceIntent = Intent(MawiOriginApp.appContext, TimerService::class.java)
        serviceIntent.putExtra("screenFrames", data)
        try {
            // The flag is written before starting, so it reads "false" even if both start attempts
            // fail.
            SharedPreferencesManager.saveValue("stopService", "false")
            context.startService(serviceIntent)
            Timber.tag(TAG).d("Timer Service started successfully.")
        } catch (ex: Exception) {
            // A failed start is logged and reported, then retried once; a second failure is
            // logged and reported as well.
            Timber.tag(TAG).e(ex.localizedMessage)
            Crashes.trackError(ex)
            // just try again
            try {
                context.startService(serviceIntent)
            } catch (retryEx: Exception) {
                Timber.tag(TAG).e(retryEx.localizedMessage)
                Crashes.trackError(retryEx)
            }
        }
    }

    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE puts no practical limit on how many running services are returned for
        // the scan.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
