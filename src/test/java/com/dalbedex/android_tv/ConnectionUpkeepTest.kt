package com.dalbedex.android_tv

import android.net.ConnectivityManager
import android.os.Looper
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import microsoft.aspnet.signalr.client.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import stubs.server.SignageServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** J18: health probe, reconnect with back-off, re-registration, network changes, periodic schedule sync. */
class ConnectionUpkeepTest : AppTest() {
    /** The server started again after a restart: a new one on the same data folder and port. */
    private var restarted: SignageServer? = null
    private val live get() = restarted ?: server

    @After
    fun stopRestarted() {
        restarted?.stop()
    }

    private fun registrations() = live.posts(USER).count { it["Path"] == "hub:RegisterToAndroidGroup" }

    private fun probedSince(ms: Long) =
        (live.device(USER)!!["LastProbe"] as String?)?.let { Instant.parse(it).toEpochMilli() >= ms } == true

    private fun deviceState() = GlobalContext.get().get<ConnectionManager>().state.value

    private fun renamedTo(title: String): Boolean {
        live.renameScreen(USER, title)
        return host.runUntil(10_000) { SharedPreferencesManager.getValue("monitor_title") == title }
    }

    @Test
    fun deviceReconnectsAndRegistersAgainWhenTheServerComesBack() {
        pairDevice()
        assertTrue("health probe answered", host.runUntil(10_000) { probedSince(0) })

        server.stop()
        assertTrue("sees the server gone", host.runUntil(10_000) { deviceState() != ConnectionState.Connected })
        host.run(3_000)
        restarted = SignageServer(server.port(), dataDir.toPath()).start()
        val back = System.currentTimeMillis()

        assertTrue("registered again", host.runUntil(30_000) { registrations() > 0 })
        assertTrue("probed again", host.runUntil(10_000) { probedSince(back) })
        assertTrue("takes commands again", renamedTo("Hall C"))
    }

    @Test
    fun networkLostClosesTheConnectionAndRegainedReconnects() {
        pairDevice()
        val manager = host.app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork!!
        val states = Collections.synchronizedList(mutableListOf<ConnectionState>())
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch {
            GlobalContext.get().get<ConnectionManager>().state.collect { states += it }
        }
        val before = registrations()

        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        assertTrue("disconnected", host.runUntil(5_000) { ConnectionState.Disconnected in states })
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue("registered again", host.runUntil(20_000) { registrations() > before && deviceState() == ConnectionState.Connected })
        recorder.cancel()
        assertTrue("takes commands again", renamedTo("Hall D"))
    }

    @Test
    fun schedulesAreSyncedAgainWhenThePeriodIsDue() {
        pairDevice()
        val schedules = UnitOfWork().schedulesRepository
        assertTrue("health probe answered", host.runUntil(10_000) { probedSince(0) })
        // The registration after pairing syncs too; a sync still in flight when the clock moves on would be applied at
        // the end of the 15 minutes and count as the latest one, so it is let finish first.
        host.run(3_000)
        assertEquals(listOf(1), schedules.getAll().map { it.id })
        // The operator turns the schedule off on the server; nothing is pushed to the device.
        val file = File(dataDir, "schedules.json")
        file.writeText(file.readText().replace("\"On\": true", "\"On\": false"))

        // A sync is due 15 minutes after the last one; the probe loop asks for it on its next turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertTrue("synced", host.runUntil(20_000) { schedules.getAll().isEmpty() })
    }
}
