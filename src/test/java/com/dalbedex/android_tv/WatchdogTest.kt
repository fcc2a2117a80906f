/*
 * Checks, under Robolectric, that leaving the app posts a notification and that a minute later
 * OriginActivity is back in front as the only live activity, unless the stored machine mode is
 * maintenance. leaveTheApp pauses and stops the page in front through its activity controller.
 * aMinuteLater then moves the main looper's clock and lets the host answer what was requested.
 */
package com.dalbedex.android_tv

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.dalbedex.android_tv.client.enumerations.AndroidMode
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J19: the watchdog the app starts at its creation keeps the player in front. */
class WatchdogTest : AppTest() {
    /**
     * singleOrNull gives null both when no notification is posted and when several are, so the
     * title check fails in either case.
     */
    private fun notification() =
        shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.singleOrNull()

    private fun aMinuteLater() {
        // 61 seconds rather than 60, so that work due at the one-minute mark has run once the
        // looper is idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Requests sent by the work that just ran are answered only after the clock has moved, so
        // this call must come after the idle.
        host.serveRequests()
    }

    /** The person at the TV leaves the app: the page in front is paused and stopped. */
    private fun leaveTheApp(): OriginActivity {
        openConfiguration()
        val left = host.resumed as OriginActivity
        host.controller(left).pause().stop()
        return left
    }

    @Test
    fun watchdogShowsItsNotificationAndBringsTheAppBackToTheFront() {
        val left = leaveTheApp()
        val shown = notification()
        assertEquals("Mawi Monitoring Service", shown?.extras?.getString("android.title"))
        assertNull("nothing in front", host.resumed)

        aMinuteLater()

        assertTrue("OriginActivity brought to the front", host.resumed is OriginActivity)
        // The page brought back must be a new instance: it is the only live activity, and the page
        // that was left is destroyed.
        assertEquals(listOf(host.resumed), host.alive())
        assertTrue(left.isDestroyed)
    }

    @Test
    fun inMaintenanceModeTheAppIsLeftInTheBackground() {
        MachineManager.saveMachineMode(AndroidMode.Maintenance.value) // as ChangeAndroidModeAsync left it
        leaveTheApp()

        aMinuteLater()
        // Two minutes pass, so a second watchdog round also leaves the app in the background.
        aMinuteLater()

        assertNull(host.resumed)
    }
}
