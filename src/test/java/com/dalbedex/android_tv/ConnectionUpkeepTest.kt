package com.dalbedex.android_tv

import android.net.ConnectivityManager
import android.os.Looper
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import microsoft.aspnet.signalr.client.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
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
    private fun registrations() = server.posts(USER).count { it["Path"] == "hub:RegisterToAndroidGroup" }

    private fun probedSince(ms: Long) =
        (server.device(USER)!!["LastProbe"] as String?)?.let { Instant.parse(it).toEpochMilli() >= ms } == true

    private fun deviceState() = GlobalContext.get().get<ConnectionManager>().state.value

    private fun renamedTo(title: String): Boolean {
        server.renameScreen(USER, title)
        return host.runUntil(10_000) { SharedPreferencesManager.getValue("monitor_title") == title }
    }

    @Test
    fun deviceReconnectsAndRegistersAgainWhenTheServerComesBack() {
        pairDevice()
        assertTrue("health probe answered", host.runUntil(10_000) { probedSince(0) })
        val before = registrations()

        server.stop()
        assertTrue("sees the server gone", host.runUntil(10_000) { deviceState() != ConnectionState.Connected })
        host.run(3_000)
        server.start()
        val back = System.currentTimeMillis()

        assertTrue("registered again", host.runUntil(30_000) { registrations() > before })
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
    fun reconnectAttemptsBackOff() {
        pairDevice()
        val port = server.port()
        server.stop()
        // Stands in for the server's address while it is down: notes each hub connect and refuses it.
        val attempts = Collections.synchronizedList(mutableListOf<Long>())
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching {
                socket.accept().use { s ->
                    val line = s.getInputStream().bufferedReader().readLine().orEmpty()
                    if (line.contains("/connect")) attempts += System.currentTimeMillis()
                    s.getOutputStream().write("HTTP/1.1 503 Down\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        try {
            assertTrue(host.runUntil(25_000) { attempts.size >= 5 })
        } finally {
            socket.close()
        }
        val gaps = attempts.zipWithNext { a, b -> b - a }
        // 1, 2, 4, 8 s then 8 s (each within 10 % jitter, plus the time an attempt takes), from wherever the first
        // attempt caught here falls in that row.
        val row = listOf(1_000L, 2_000L, 4_000L, 8_000L, 8_000L, 8_000L, 8_000L)
        fun near(gap: Long, expected: Long) = gap >= expected * 0.9 - 50 && gap < expected * 1.1 + 700
        val start = row.indexOfFirst { near(gaps[0], it) }
        assertTrue("gaps $gaps", start in 0..1 && gaps.take(4).withIndex().all { (i, gap) -> near(gap, row[start + i]) })
    }
}
