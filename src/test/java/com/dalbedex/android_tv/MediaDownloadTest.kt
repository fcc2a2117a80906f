package com.dalbedex.android_tv

import android.widget.TextView
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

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
}
