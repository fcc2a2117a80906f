package com.dalbedex.android_tv.playback

import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import com.dalbedex.android_tv.presentation.pages.demonstration.PlaybackState
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import org.junit.Assert.assertTrue
import org.junit.Test

/** J9: the server's HandlePlaylist commands and the viewer's swipes steer playback. */
class PlaybackCommandsTest : PlaybackTest() {
    /**
     * Matches only the end of the URL, so each name checked here must end just one item's URL.
     */
    private fun shows(name: String) = await<PlaybackState.WebPage> { it.url.endsWith(name) }

    /** The device drops a HandlePlaylist that comes within 500 ms of the one before (SignalRService). */
    private fun send(type: Int, id: Int? = null) {
        // A second of host time passes before every command, so even commands sent back to back
        // are never dropped.
        host.run(1_000)
        command(type, id)
    }

    @Test
    fun commandsAndSwipesSteerPlayback() {
        // Playlist 7 is in the server's data from the start; it is only assigned and started at
        // the end of the test.
        playlist(7, CUT, url(71, 1, "http://127.0.0.1:9/other.html", "00:01:00"))
        playlist(
            6, CUT,
            file(61, 1, "sample-document.pdf", PDF, "00:01:00", """"IsLead": true,"""),
            url(62, 2, "http://127.0.0.1:9/a.html", "00:01:00", """"IsLead": true,"""),
            url(63, 3, "http://127.0.0.1:9/b.html", "00:01:00", """"IsLead": true,"""),
            url(64, 4, "http://127.0.0.1:9/one.html", "00:01:00"),
            url(65, 5, "http://127.0.0.1:9/two.html", "00:00:02"),
        )
        play(6)

        // Only the lead items play; a vertical swipe turns the PDF's page.
        await<PlaybackState.PdfFile>()
        assertTrue("first page", host.runUntil(3_000) { "Page 1 of 2" in drawn(page.binding.pdf) })
        swipe(0f, -300f)
        assertTrue("next page", host.runUntil(3_000) { "Page 2 of 2" in drawn(page.binding.pdf) })

        // Three lead items, so that next and previous lead to different ones.
        send(FORWARDS)
        shows("a.html")
        send(ONE_TIME_LEAD)
        await<PlaybackState.PdfFile>()
        // Backwards from the first lead item wraps round to the last one, b.html.
        send(BACKWARDS)
        shows("b.html")
        // The end of the one-time run: the lead items again from the first.
        swipe(-300f, 0f)
        await<PlaybackState.PdfFile>()
        // A rightward swipe goes back, from the PDF to the last lead item.
        swipe(300f, 0f)
        shows("b.html")

        // A one-time non-lead run plays the other items once, then the lead items again.
        send(ONE_TIME_NON_LEAD)
        shows("one.html")
        send(FORWARDS)
        shows("two.html")
        // two.html lasts 2 s, so 4 s covers it and the lead PDF that follows.
        await<PlaybackState.PdfFile>(4_000)

        // Stop goes to the waiting page, Start plays again, a delayed start waits and then plays.
        send(STOP)
        assertTrue("waiting page", host.runUntil(5_000) { host.currentPage() is WaitingFragment })
        send(START, 6)
        assertTrue("playing again", host.runUntil(15_000) { host.currentPage() is DemonstrationFragment })
        await<PlaybackState.PdfFile>()
        send(DELAYED_START, 6)
        assertTrue("waiting for the delayed start", host.runUntil(5_000) { host.currentPage() is WaitingFragment })
        assertTrue("delayed start played", host.runUntil(15_000) { host.currentPage() is DemonstrationFragment })

        // Start with another playlist while one plays: the page plays the new one.
        await<PlaybackState.PdfFile>()
        // Like play(), Start with playlist 7 is sent only once that playlist is assigned and
        // prepared.
        server.assign(USER, 7)
        assertTrue("assigned playlist ready", host.runUntil(30_000) {
            SharedPreferencesManager.getAssignedPlaylistId() == 7 && SharedPreferencesManager.isAssignedPlaylistPrepared()
        })
        send(START, 7)
        shows("other.html")
    }

    /**
     * PlayerHandlingType values as the server sends them.
     */
    private companion object {
        const val FORWARDS = 1
        const val BACKWARDS = 2
        const val START = 4
        const val STOP = 5
        const val DELAYED_START = 6
        const val ONE_TIME_NON_LEAD = 7
        const val ONE_TIME_LEAD = 8
    }
}
