package com.dalbedex.android_tv

import android.widget.TextView
import com.dalbedex.android_tv.client.services.DownloadState
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.playlistDownload.progress.ProgressReporter
import com.dalbedex.android_tv.host.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

/** J5: the assigned playlist's files fetched with GET /api/File/GetFile/{id} into the playlist's folder. */
class MediaDownloadTest : AppTest() {
    private val folder get() = File(host.app.getExternalFilesDir(null), "GreenwareTechnologies/tv-client/Sample playlist")

    private fun text(id: Int) = host.currentPage()?.view?.findViewById<TextView>(id)?.text?.toString()

    /** "downloaded of total" as the waiting page shows it while files come in. */
    private fun progressShown() = if (text(R.id.title)?.startsWith("Assigning playlist") == true)
        "${text(R.id.files_uploaded)}/${text(R.id.tv_items_amount)}" else null

    private fun ready() = text(R.id.title) == "Ready to play 'Sample playlist'"

    @Test
    fun playlistFilesAreFetchedIntoItsFolderWithProgressUntilReady() {
        pairDevice()
        server.assign(USER, 1)
        val progress = mutableSetOf<String>()
        assertTrue(host.runUntil(30_000) { progressShown()?.let { progress += it }; ready() })

        for (name in listOf("sample-image.png", "sample-document.pdf", "sample-clip.mp4"))
            assertArrayEquals(name, File(dataDir, "files/$name").readBytes(), File(folder, name).readBytes())
        assertEquals(3, folder.list()!!.size) // no .part left
        assertTrue("3 of 3 shown, got $progress", "3/3" in progress)
        assertTrue(SharedPreferencesManager.isAssignedPlaylistPrepared())
    }

    @Test
    fun aFileThatFailsIsFetchedAgainAndThePlaylistIsReadyOnceItArrives() {
        // The server lists the document but does not hold it yet: GetFile answers 404 for it.
        val held = File(dataDir, "held-document.pdf")
        File(dataDir, "files/sample-document.pdf").renameTo(held)
        pairDevice()
        val errors = Collections.synchronizedList(mutableListOf<String>())
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch {
            GlobalContext.get().get<ProgressReporter>().downloadState.collect { if (it is DownloadState.Error) errors += it.message }
        }
        server.assign(USER, 1)

        // The attempt ends with the two files the server holds on disk and the playlist not ready.
        assertTrue("attempt failed", host.runUntil(30_000) { errors.any { it.startsWith("Downloaded 2 of 3 files") } })
        recorder.cancel()
        assertTrue(File(folder, "sample-image.png").isFile && File(folder, "sample-clip.mp4").isFile)
        assertFalse(File(folder, "sample-document.pdf").exists())
        assertFalse(SharedPreferencesManager.isAssignedPlaylistPrepared())
        assertFalse(ready())

        held.renameTo(File(dataDir, "files/sample-document.pdf"))
        assertTrue("retried until ready", host.runUntil(30_000) { ready() })
        for (name in listOf("sample-image.png", "sample-document.pdf", "sample-clip.mp4"))
            assertArrayEquals(name, File(dataDir, "files/$name").readBytes(), File(folder, name).readBytes())
        assertTrue(SharedPreferencesManager.isAssignedPlaylistPrepared())
    }
}
