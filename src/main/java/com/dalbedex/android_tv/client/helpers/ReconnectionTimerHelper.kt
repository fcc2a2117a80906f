/*
 * Counts one tick per second on a background timer; when the count passes the limit, it cancels
 * the timer and forces a client reload with the server enabled.
 */
package com.dalbedex.android_tv.client.helpers

import com.dalbedex.android_tv.client.services.singletones.SetupService

import java.util.Timer

object ReconnectionTimerHelper {
    private var timer: Timer? = null
    private var currentTime = 0
    private var maximum = 0
    fun getCurrentTime(): Int {
        return currentTime
    }

    fun startTimer() {
        currentTime = 0
        timer = kotlin.concurrent.timer(null, false, 0, 1000) {
            onTimedEvent()
        }
        maximum = 5000
    }

    private fun onTimedEvent() {
        currentTime++
        if (currentTime > maximum) {
            stopTimerAndReloadClient()
        }
    }

    private fun stopTimerAndReloadClient() {
        timer?.cancel()
        timer = null
        SetupService.setServerEnable(true)
        SetupService.getInstance().forceReload(true, false)
    }
}
