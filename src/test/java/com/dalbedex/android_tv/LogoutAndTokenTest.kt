package com.dalbedex.android_tv

import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.configuration.ConfigurationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J17: the server sends ReloginDesktop (log out) and UpdateToken. */
class LogoutAndTokenTest : AppTest() {
    private fun connected() = server.device(USER)!!["Connected"] == true

    @Test
    fun reloginDesktopClearsDataFilesSchedulesClosesAndShowsConfiguration() {
        pairDevice()
        server.assign(USER, 1)
        val tvClient = File(host.app.getExternalFilesDir(null), "GreenwareTechnologies/tv-client")
        assertTrue("downloaded", host.runUntil(30_000) { File(tvClient, "Sample playlist/sample-clip.mp4").exists() })
        assertTrue("schedules stored", UnitOfWork().schedulesRepository.getAll().isNotEmpty())

        server.send(USER, "ReloginDesktop", "[\"ctx-1\"]")
        assertTrue("configuration page", host.runUntil(15_000) { host.currentPage() is ConfigurationFragment })
        assertTrue("connection closed", host.runUntil(10_000) { !connected() })
        assertEquals("", SharedPreferencesManager.getValue("token"))
        assertEquals(null, SharedPreferencesManager.getAssignedPlaylist())
        assertTrue(UnitOfWork().schedulesRepository.getAll().isEmpty())
        assertFalse(File(tvClient, "Sample playlist").exists())
        host.run(5_000)
        assertFalse("stays logged out", connected())
    }

    @Test
    fun updateTokenFetchesANewToken() {
        pairDevice()
        val old = SharedPreferencesManager.getValue("token")
        server.send(USER, "UpdateToken", "[]")
        assertTrue(host.runUntil(10_000) { SharedPreferencesManager.getValue("token").let { it.isNotBlank() && it != old } })
    }
}
