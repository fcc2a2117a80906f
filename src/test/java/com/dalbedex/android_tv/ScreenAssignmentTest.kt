package com.dalbedex.android_tv

import android.widget.TextView
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J10: the server sends ChangeScreen (a playlist assigned, none assigned, the screen renamed). */
class ScreenAssignmentTest : AppTest() {
    /**
     * The playlist's files land in a folder named after the playlist title, under the app's
     * external files dir. Unassigning removes the folder.
     */
    private val folder get() = File(host.app.getExternalFilesDir(null), "GreenwareTechnologies/tv-client/Sample playlist")

    private fun pageTitle() = host.currentPage()?.view?.findViewById<TextView>(R.id.title)?.text?.toString()

    /**
     * Readiness is read off the page title. The first test then expects all three files to be
     * already in the folder.
     */
    private fun assignAndAwaitReady() {
        server.assign(USER, 1)
        assertTrue("ready", host.runUntil(30_000) { pageTitle() == "Ready to play 'Sample playlist'" })
    }

    @Test
    fun assignedPlaylistIsPreparedDownloadedAndPlayed() {
        pairDevice()
        assignAndAwaitReady()
        assertEquals(setOf("sample-image.png", "sample-document.pdf", "sample-clip.mp4"), folder.list()!!.toSet())
        assertEquals(1, SharedPreferencesManager.getAssignedPlaylistId())

        // The ${'$'} puts a literal dollar into the raw string, so the JSON key is "$playlist".
        server.send(USER, "HandlePlaylist", """[{"PlayerHandlingType":4,"Playlist":{"${'$'}playlist":1},"NotifyIconTitle":"Start","NotifyIconText":""}]""")
        assertTrue("playback page", host.runUntil(20_000) { host.currentPage() is DemonstrationFragment })
    }

    @Test
    fun changeScreenIsHandledAgainForUnassignAndRename() {
        pairDevice()
        assignAndAwaitReady()

        server.assign(USER, null)
        assertTrue("waiting text", host.runUntil(15_000) { pageTitle() == host.app.getString(R.string.please_assign_playlist) })
        // The folder is polled separately because it may be removed after the waiting text
        // appears.
        assertTrue("folder removed", host.runUntil(5_000) { !folder.exists() })
        assertNull(SharedPreferencesManager.getAssignedPlaylist())

        host.run(1_000) // ChangeScreen events closer than 500 ms are taken as one
        server.renameScreen(USER, "Hall B")
        assertTrue("renamed", host.runUntil(10_000) { SharedPreferencesManager.getValue("monitor_title") == "Hall B" })
    }
}
