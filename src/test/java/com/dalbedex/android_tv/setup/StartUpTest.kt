/*
 * Checks the application's start under Robolectric and which page the stored preferences lead to.
 * alarms reads the scheduled alarms from the AlarmManager shadow, and alarmFor picks the one whose
 * PendingIntent targets a given receiver class. The first test covers the Application's setup and
 * then a first and a later splash launch. The second runs onCreate again to show that a stored
 * machine schedule becomes an alarm. The rest use storeServer to write a server address,
 * optionally a user name, and in one case a playing status, then launch the splash and await the
 * page that state selects.
 */
package com.dalbedex.android_tv.setup

import android.app.AlarmManager
import android.content.Context
import android.widget.TextView
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.machine_actions.MachineActionReceiver
import com.dalbedex.android_tv.di.appModule
import com.dalbedex.android_tv.di.networkModule
import com.dalbedex.android_tv.di.repositoryModule
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.EyeOfSauronService
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.presentation.pages.configuration.ConfigurationFragment
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import com.dalbedex.android_tv.presentation.pages.pairing.PairingFragment
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import com.dalbedex.android_tv.presentation.splash.SplashActivity
import com.dalbedex.android_tv.utils.analytic.logtree.FileLoggingTree
import com.dalbedex.android_tv.utils.appRebirth.AppRebirthReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

/** J1: the start, from the Application that Robolectric creates from the manifest to the page the stored state calls for. */
class StartUpTest : AppTest() {
    private val alarms get() = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * Compares the component class name of the intent saved in each alarm's PendingIntent, and
     * returns null when no alarm targets that receiver.
     */
    private fun alarmFor(receiver: Class<*>) =
        alarms.firstOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    @OptIn(KoinInternalApi::class)
    @Test
    fun aFreshInstallStartsWholeShowsTheSplashOnceThenTheConfigurationPage() {
        // Robolectric creates the application class named in the manifest before the test runs, so
        // these checks see what its onCreate set up.
        assertTrue(host.app is MawiOriginApp)
        assertTrue(Timber.forest().any { it is FileLoggingTree })
        org.threeten.bp.ZonedDateTime.now() // needs the time-zone data that AndroidThreeTen.init registers
        val koin = GlobalContext.get()
        // Every definition in the three Koin modules is resolved by its primary type and
        // qualifier, so an unresolvable dependency fails here. distinct() drops definitions mapped
        // under more than one key.
        for (module in listOf(appModule, repositoryModule, networkModule))
            for (bean in module.mappings.values.map { it.beanDefinition }.distinct())
                koin.get<Any>(bean.primaryType, bean.qualifier, null)
        assertEquals(EyeOfSauronService::class.java.name, shadowOf(host.app).peekNextStartedService()?.component?.className)
        assertTrue("daily restart", alarmFor(AppRebirthReceiver::class.java) != null)
        // A positive StartDate shows the data-usage month was started.
        assertTrue("data usage month started", SharedPreferencesManager.getLongValue("StartDate") > 0)

        val splash = host.launch(SplashActivity::class.java)
        // Progress between 10 and 90 shows the splash caught mid-way rather than before it starts
        // or after it ends.
        assertTrue("splash progress", host.runUntil(5_000) { splash.binding.progress.progress in 10..90 })
        assertTrue(host.runUntil(10_000) { host.currentPage() is ConfigurationFragment })

        // On a later launch the splash finishes at once with zero progress and starts
        // OriginActivity directly.
        val later = host.launch(SplashActivity::class.java)
        assertTrue(later.isFinishing)
        assertEquals(0, later.binding.progress.progress)
        assertEquals(OriginActivity::class.java.name, shadowOf(host.app).peekNextStartedActivity()?.component?.className)
    }

    @Test
    fun aNewProcessRestoresTheMachineActionPlan() {
        SharedPreferencesManager.saveValue("machine_schedule", """{"ScheduleType":0,"DisplaysOffTimeHour":22,"DisplaysOffTimeMinute":30}""")
        // The schedule is only stored at this point; nothing has read it yet, so no alarm targets
        // the receiver.
        assertEquals(null, alarmFor(MachineActionReceiver::class.java))
        // Android creates the Application again in a new process; the stored preferences stay.
        GlobalContext.stopKoin()
        Timber.uprootAll()
        (host.app as MawiOriginApp).onCreate()
        val alarm = alarmFor(MachineActionReceiver::class.java)!!
        // triggerAtMs is read in the system time zone, so only the hour and minute, 22:30, are
        // compared.
        val at = java.time.Instant.ofEpochMilli(alarm.triggerAtMs).atZone(java.time.ZoneId.systemDefault())
        assertEquals(listOf(22, 30), listOf(at.hour, at.minute))
    }

    /**
     * Writes the URL, scheme, IP and port of the test server, optionally a user name, and turns
     * the splash page off, so a launch goes straight to the page the stored state selects.
     */
    private fun storeServer(userName: String? = null) {
        val url = "http://127.0.0.1:${server.port()}/"
        mapOf("url" to url, "scheme" to "http", "ip" to "127.0.0.1", "port" to server.port().toString())
            .forEach { (key, value) -> SharedPreferencesManager.saveValue(key, value) }
        userName?.let { SharedPreferencesManager.saveValue("userName", it) }
        SharedPreferencesManager.saveValue("show_splash_activity", "false")
    }

    @Test
    fun aStoredAddressWithoutPairingOpensThePairingPageWhichAsksForItsCode() {
        storeServer()
        host.launch(SplashActivity::class.java)
        assertTrue(host.runUntil(10_000) { host.currentPage() is PairingFragment })
        val code = host.currentPage()!!.requireView().findViewById<TextView>(R.id.tv_assignCode)
        assertTrue(host.runUntil(10_000) { code.text.isNotBlank() })
        // The code on screen must be the one the server issued to its only device.
        assertEquals(server.devices().single()["Code"], code.text.toString())
    }

    @Test
    fun aPairedDeviceOpensTheWaitingPage() {
        storeServer(USER)
        host.launch(SplashActivity::class.java)
        assertTrue(host.runUntil(10_000) { host.currentPage() is WaitingFragment })
    }

    @Test
    fun aDeviceThatWasPlayingOpensThePlaybackPage() {
        storeServer(USER)
        // With an address and a user stored, a Playing status is what leads the splash to the
        // playback page instead of the waiting page.
        SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Playing)
        host.launch(SplashActivity::class.java)
        assertTrue(host.runUntil(10_000) { host.currentPage() is DemonstrationFragment })
    }
}
