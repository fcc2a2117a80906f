package com.dalbedex.android_tv.playback

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.View
import androidx.media3.common.Player
import com.dalbedex.android_tv.presentation.pages.demonstration.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J6: the playback page plays the playlist's items in order, each for its duration, and loops. */
class PlaybackPageTest : PlaybackTest() {
    @Test
    fun playsEachKindOfItemInOrderForItsDurationAndLoops() {
        playlist(
            7, FADE_WHITE,
            file(71, 1, "sample-image.png", IMAGE, "00:00:02"),
            file(72, 2, "sample-document.pdf", PDF, "00:00:03", """"PdfScrollEnabled": true, "SecondsToScrollPdfPage": 1,"""),
            file(73, 3, "sample-clip.mp4", CLIP, "00:00:05"),
            url(74, 4, "http://127.0.0.1:9/menu.html", "00:00:02"),
            url(75, 5, "https://www.youtube.com/watch?v=AbCdEfGhIjK", "00:00:01"),
        )
        play(7)

        assertEquals("sample-image.png", await<PlaybackState.Image>().file.name)
        // Taken once the Image state is seen, so the PDF's arrival measures the image's 2 s, with
        // slack for the transition and polling.
        val imageShown = SystemClock.uptimeMillis()
        assertTrue("image drawn", host.runUntil(2_000) { page.binding.image.drawable != null && page.binding.image.visibility == View.VISIBLE })
        // FADE_WHITE colours the transition view white.
        assertEquals(Color.WHITE, (page.binding.transitionView.background as ColorDrawable).color)

        await<PlaybackState.PdfFile>()
        assertTrue("image for its 2 s", SystemClock.uptimeMillis() - imageShown in 2_000..3_500)
        assertTrue("first page", host.runUntil(1_000) { "Page 1 of 2" in drawn(page.binding.pdf) })
        // Scrolling is on at one second per page, so page 2 comes within 1.5 s.
        assertTrue("scrolled to the second page", host.runUntil(1_500) { "Page 2 of 2" in drawn(page.binding.pdf) })

        await<PlaybackState.ExVideo>()
        assertTrue("player given the clip", host.runUntil(2_000) { page.binding.player.player?.currentMediaItem?.mediaId == "sample-clip.mp4" })

        // The 1-second clip ends before its item's 5 s; the page goes on at its end.
        await<PlaybackState.WebPage>(3_000)
        assertEquals("http://127.0.0.1:9/menu.html", shadowOf(webView(page.binding.browser)).lastLoadedUrl)
        val webShown = SystemClock.uptimeMillis()

        assertEquals("AbCdEfGhIjK", await<PlaybackState.YoutubeVideo>().videoId)
        assertTrue("web page for its 2 s", SystemClock.uptimeMillis() - webShown in 2_000..3_500)
        // READY cues the video; PLAYING then starts its one second, after which the list goes back
        // to the image.
        youTube("READY")
        assertTrue("video cued", "cueVideo('AbCdEfGhIjK'" in shadowOf(webView(page.binding.youtubePlayer)).lastLoadedUrl)
        youTube("CUED", "PLAYING")

        // The list loops: the image again once the YouTube video has played for its second.
        await<PlaybackState.Image>(3_000)
    }

    @Test
    fun onlyLeadItemsPlayAndAnItemInErrorIsSkipped() {
        playlist(
            5, FADE_BLACK,
            file(51, 1, "sample-document.pdf", PDF, "00:00:02", """"IsLead": true,"""),
            file(52, 2, "ticker.xml", 4, "00:00:02", """"IsLead": true,"""),
            url(53, 3, "http://127.0.0.1:9/not-lead.html", "00:00:02"),
        )
        play(5)

        await<PlaybackState.PdfFile>()
        assertEquals(View.VISIBLE, page.binding.transitionView.visibility)
        assertEquals(Color.BLACK, (page.binding.transitionView.background as ColorDrawable).color)
        // Each item played is a new state: the lead PDF, its unreadable lead neighbour skipped (it sets none), the PDF
        // again; never the item that is no lead.
        val states = mutableListOf(state)
        // Each state object that differs by identity from the last one is recorded. A PDF twice in
        // 6 s shows the item in error skipped and the list looping.
        host.run(6_000) { state.let { if (states.last() !== it) states += it } }
        val names = states.map { it::class.simpleName }
        assertTrue(names.toString(), names.count { it == "PdfFile" } >= 2)
        assertTrue(names.toString(), "WebPage" !in names)
    }

    @Test
    fun anAllVideoListWithCutLoopsInThePlayer() {
        playlist(
            4, CUT,
            file(41, 1, "sample-clip.mp4", CLIP, "00:00:05"),
            file(42, 2, "sample-clip.mp4", CLIP, "00:00:05"),
        )
        play(4)

        assertEquals(2, await<PlaybackState.OnlyVideo>().mediaItems.size)
        val player = page.binding.player
        assertTrue("the player has the list", host.runUntil(3_000) { player.player?.mediaItemCount == 2 })
        // With a cut and only videos, the whole list goes to one player that repeats all items.
        assertEquals(Player.REPEAT_MODE_ALL, player.player!!.repeatMode)
        // The player view is shown once the player is ready.
        assertTrue("player shown", host.runUntil(3_000) { player.visibility == View.VISIBLE })
    }
}
