package com.dalbedex.android_tv.host

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.services.singletones.SignalRService
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.presentation.pages.configuration.ConfigurationFragment
import com.dalbedex.android_tv.presentation.pages.pairing.PairingFragment
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import com.dalbedex.android_tv.presentation.splash.SplashActivity
import com.dalbedex.android_tv.utils.appRebirth.AppRebirthScheduler
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import stubs.server.SignageServer
import timber.log.Timber
import java.io.File
import java.nio.file.Files

/**
 * Base of the job tests: the app as Robolectric creates it from the manifest, the host in [host], and the stand-in
 * signage server in-process on a free loopback port with a copy of the sample data.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: AndroidHost
    private var startedServer: SignageServer? = null
    /**
     * The server starts on first use, so tests that never touch it start none.
     */
    val server: SignageServer get() = startedServer ?: startServer()
    /**
     * Each test gets its own copy, so what the server writes never reaches the sample data.
     */
    val dataDir: File by lazy { copyData() }

    @Before
    fun startHost() {
        host = AndroidHost()
    }

    @After
    fun stopAll() {
        host.finishAll()
        startedServer?.stop()
        // The process ends: the hub connection of this test must not reconnect into the next one.
        runCatching { GlobalContext.getOrNull()?.get<SignalRService>()?.stop() }
        GlobalContext.stopKoin()
        // The next test is a new process on a device: its app plants its own file log, opens its own preferences and
        // makes its own daily-restart scheduler with its own context.
        Timber.uprootAll()
        SharedPreferencesManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, null)
        AppRebirthScheduler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** The app takes a port that starts with 4 for SSL (addProtocolToIpAddress); the stand-in speaks plain HTTP. */
    fun startServer(): SignageServer {
        // Port 0 lets the system pick a free port. Each retry takes a new one until it does not
        // start with 4.
        var started = SignageServer(0, dataDir.toPath()).start()
        while (started.port().toString().startsWith("4")) {
            started.stop()
            started = SignageServer(0, dataDir.toPath()).start()
        }
        return started.also { startedServer = it }
    }

    /**
     * Starts the app from its launcher, as a later run does (StartUpTest covers the first run's splash progress), and
     * waits for the configuration page.
     */
    fun openConfiguration(): ConfigurationFragment {
        // Skips the splash progress, as a run after the first one does.
        SharedPreferencesManager.saveValue("show_splash_activity", "false")
        host.launch(SplashActivity::class.java)
        // Waits up to 20 s of real time.
        assertTrue("configuration page", host.runUntil(20_000) { host.currentPage() is ConfigurationFragment })
        return host.currentPage() as ConfigurationFragment
    }

    /** Starts the app from its launcher and types the stand-in server's address on the configuration page. */
    fun launchAndAssign(): PairingFragment {
        val page = openConfiguration().requireView()
        page.findViewById<EditText>(R.id.editText_ip).setText("127.0.0.1")
        page.findViewById<EditText>(R.id.editText_port).setText(server.port().toString())
        page.findViewById<View>(R.id.btn_assign).performClick()
        assertTrue("pairing page", host.runUntil(20_000) { host.currentPage() is PairingFragment })
        return host.currentPage() as PairingFragment
    }

    /** Runs configuration and pairing as the person at the TV and the operator would; ends on the waiting page. */
    fun pairDevice(user: String = USER, location: String = LOCATION): String {
        val pairing = launchAndAssign()
        val codeView = pairing.requireView().findViewById<TextView>(R.id.tv_assignCode)
        assertTrue("code shown", host.runUntil(20_000) { codeView.text.isNotBlank() })
        val code = codeView.text.toString()
        // Delivered now, or as soon as the device registers temporarily on the hub.
        server.pair(code, user, location, KEY, 1)
        // Allows more time than the other waits, since pairing may wait for the device to register
        // on the hub.
        assertTrue("waiting page", host.runUntil(30_000) { host.currentPage() is WaitingFragment })
        return user
    }

    private fun copyData(): File {
        val target = Files.createTempDirectory("signage-data").toFile()
        // The relative path resolves against the working directory of the test run.
        File("stubs/server/data").copyRecursively(target)
        return target
    }

    companion object {
        const val USER = "operator@example.com"
        const val LOCATION = "Lobby"
        const val KEY = "key-1"
    }
}
