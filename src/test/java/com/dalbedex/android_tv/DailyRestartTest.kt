package com.dalbedex.android_tv

import android.app.AlarmManager
import android.os.Looper
import com.dalbedex.android_tv.data.machine_actions.ScheduledAppRestart
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.utils.appRebirth.AppRebirthReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowProcess
import java.util.Calendar

/** J21: one daily restart, run through the ":restart" helper process, which opens the player again. */
class DailyRestartTest : AppTest() {
    private fun rebirthAlarms() = shadowOf(host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { alarm -> alarm.operation?.let { shadowOf(it).savedIntent.component?.className } == AppRebirthReceiver::class.java.name }

    @Test
    fun oneDailyRestartIsScheduledAndAtItsTimeTheAppRestartsAndComesBack() {
        ShadowProcess.setPid(4321) // the main process, as on a device
        val before = host.launch(OriginActivity::class.java) // the app and each OriginActivity ask for the daily restart
        host.serveRequests()

        val alarm = rebirthAlarms().single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY))
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())

        host.fireDueAlarms(now = alarm.triggerAtMs)
        shadowOf(Looper.getMainLooper()).idle()

        // The host runs the helper activity in the process its manifest entry names.
        val helper = shadowOf(host.app).nextStartedActivity
        val component = helper.component!!
        assertEquals(ScheduledAppRestart.RestartActivity::class.java.name, component.className)
        val process = host.app.packageManager.getActivityInfo(component, 0).processName
        assertEquals("${host.app.packageName}:restart", process)
        val mainPid = android.os.Process.myPid()
        ShadowApplication.setProcessName(process)
        ShadowProcess.setPid(mainPid + 1)
        try {
            host.launch(ScheduledAppRestart.RestartActivity::class.java, helper)
            assertTrue("main process ended", ShadowProcess.wasKilled(mainPid))
            assertTrue("helper process ended", ShadowProcess.wasKilled(mainPid + 1))
        } finally {
            ShadowApplication.setProcessName(host.app.packageName)
            ShadowProcess.setPid(mainPid)
            ShadowProcess.clearKilledProcesses()
        }

        host.serveRequests() // the new main process opens the player
        assertTrue(host.resumed is OriginActivity)
        assertNotSame(before, host.resumed)
        assertEquals(1, rebirthAlarms().size)
    }
}
