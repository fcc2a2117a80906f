package com.dalbedex.android_tv

import android.content.Intent
import android.os.Looper
import com.dalbedex.android_tv.domain.startLaunch.PostUpdateRecoveryLog
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.presentation.pages.configuration.ConfigurationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J20: the system's boot and package-replaced broadcasts bring the player up. */
class BootAndUpdateRecoveryTest : AppTest() {
    private var seconds = 0L

    /** Runs the host to [t] seconds after the broadcast: the alarms due by then fire and what they start opens. */
    private fun at(t: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(t - seconds))
        seconds = t
        host.fireDueAlarms()
        shadowOf(Looper.getMainLooper()).idle()
        host.serveRequests()
    }

    private fun logged(event: String): List<String> =
        PostUpdateRecoveryLog.logFile(host.app).takeIf { it.exists() }?.readLines().orEmpty()
            .filter { " event=$event " in it }.map { it.substringAfter("details=", "") }

    private fun packageReplaced() {
        host.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun appOpensAtBoot() {
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        at(0)

        assertTrue(host.resumed is OriginActivity)
        assertTrue(host.runUntil(5_000) { host.currentPage() is ConfigurationFragment })
    }

    @Test
    fun withTheAppRunningBootAndUpdateLeaveOneOriginActivity() {
        openConfiguration()
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        at(0)
        packageReplaced()
        at(6)

        assertTrue(host.resumed is OriginActivity)
        assertEquals(listOf(host.resumed), host.alive())
    }

    @Test
    fun afterAnUpdateTheAppIsRelaunchedAndTheRecoveryConfirmed() {
        packageReplaced()
        at(0)
        assertTrue(host.resumed is OriginActivity)

        at(6) // OriginActivity stayed resumed through the 5 s stability window

        assertEquals(1, logged("PACKAGE_REPLACED_RECEIVED").size)
        assertEquals(1, logged("WATCHDOG_START_REQUESTED").size)
        assertEquals(3, logged("ACTIVITY_RETRY_SCHEDULED").size)
        assertEquals(1, logged("RECOVERY_VERIFICATION_SCHEDULED").size)
        assertTrue(logged("RELAUNCH_CONFIRMED").single().contains("attempt=0 source=package-replaced-receiver"))
        assertEquals(1, logged("RECOVERY_ALARMS_CANCELLED").size)
        at(100)
        assertTrue("no retry or verification after the confirmation", logged("RELAUNCH_NOT_CONFIRMED").isEmpty())
        assertEquals(1, logged("ACTIVITY_RESUMED_CANDIDATE").size)
    }

    @Test
    fun aRelaunchThatDoesNotStayInFrontIsRetriedThenVerified() {
        packageReplaced()
        // The system refuses the receiver's immediate start from the background.
        assertEquals(OriginActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component?.className)

        for (t in listOf(5L, 20L, 60L)) {
            at(t) // an alarm retry opens the page, which is covered again at once
            host.controller(host.resumed as OriginActivity).pause()
        }
        assertEquals(3, logged("ACTIVITY_RESUME_CONFIRMATION_INTERRUPTED").size)
        assertTrue(logged("RELAUNCH_CONFIRMED").isEmpty())

        at(90) // the verification finds the recovery unconfirmed and launches a last time
        at(96)

        assertEquals(1, logged("RELAUNCH_NOT_CONFIRMED").size)
        assertEquals(listOf("1", "2", "3", "4"), logged("ACTIVITY_RESUMED_CANDIDATE").map { it.substringAfter("attempt=").substringBefore(' ') })
        assertTrue(logged("RELAUNCH_CONFIRMED").single().contains("attempt=4 source=verification-timeout"))
    }
}
