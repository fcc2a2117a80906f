/*
 * Plays a playlist that pairs a two-hour web page with an item holding only a ticker feed and a
 * countdown, then checks what the view model and views show. Feed text and clock settings are read
 * from rssState once the web page plays. The countdown is read from tvTimerValue as the looper
 * advances, while HandleTimer messages sent through the test server pause it, resume it and
 * restart it. Finally the feed file in the server's data is rewritten, and the main looper is
 * moved on 61 minutes so the app reads it again.
 */
package com.dalbedex.android_tv.playback

import android.os.Looper
import android.view.View
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.models.ClockFormat
import com.dalbedex.android_tv.presentation.pages.demonstration.PlaybackState
import com.dalbedex.android_tv.presentation.pages.demonstration.RssState
import com.dalbedex.android_tv.presentation.pages.demonstration.RssView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** J8: the feed's items scroll over the content and refresh; the clock per settings; the countdown follows HandleTimer. */
class TickerAndTimerTest : PlaybackTest() {
    @Test
    fun theTickerShowsTheFeedAndRefreshesAndTheCountdownFollowsHandleTimer() {
        // Item 92 has zero duration and no links; the ticker and countdown come from its
        // RssConfigs and TimerConfig. Item 91's two-hour page keeps playback on one item for the
        // whole test.
        playlist(
            9, CUT,
            url(91, 1, "http://127.0.0.1:9/board.html", "02:00:00"),
            """{"Id": 92, "PlaylistItemType": 4, "PlaylistItemTitle": "Ticker and countdown", "Duration": "00:00:00", "Position": 2,
            "PlaylistItemLinks": [],
            "RssConfigs": {"Url": "{server}/rss/ticker.xml", "TextSize": 3, "TextColor": "#FFFFFF", "ScrollSpeed": 5,
              "BackgroundColor": "#202060", "IncludeContent": false, "ShowSeconds": true, "ScrollDirection": 0,
              "ClockFormat": 1, "ClockPosition": 0, "ShowClock": true, "PositionY": 0, "MaxAge": 0},
            "TimerConfig": {"ShowSeconds": true, "PositionX": 10, "PositionY": 10, "Width": 20, "Height": 10,
              "TimerType": 2, "TimerInterval": "00:01:00", "TextColor": "#FFFFFF", "BackgroundColor": "#A00000"}}""",
        )
        play(9)
        // The web page is the playing state; the ticker and the timer are overlays above it.
        await<PlaybackState.WebPage>()

        val ticker = page.viewModel.rssState.value as RssState.Show
        // The sample feed's two item titles are joined by a bullet separator into one line.
        assertEquals("Welcome to the sample playlist  •  Edit files/ticker.xml to change this feed", ticker.text)
        assertTrue(ticker.isClockShown)
        assertEquals(ClockFormat.fromValue(1), ticker.clockFormat)
        assertTrue("ticker over the content", page.binding.root.findViewById<View>(R.id.rss) is RssView)

        // The countdown starts at its interval and counts down each second.
        val timer = page.binding.tvTimerValue
        // "1:00" is the 00:01:00 interval as minutes and seconds; two seconds later it reads
        // "0:58".
        assertTrue(host.runUntil(2_000) { timer.text == "1:00" })
        assertTrue(host.runUntil(2_500) { timer.text == "0:58" })
        assertEquals(View.VISIBLE, page.binding.timerOverlay.visibility)
        // The second array element is the command. After "2" the text stays the same for 2.5 s,
        // which shows the count stopped. The one-second wait lets the pause take hold before the
        // sample is taken.
        server.send(USER, "HandleTimer", """["", "2"]""")
        host.run(1_000)
        val paused = timer.text
        host.run(2_500)
        assertEquals("paused", paused, timer.text)
        server.send(USER, "HandleTimer", """["", "1"]""")
        assertTrue("running again", host.runUntil(2_500) { timer.text != paused })
        // "3" restarts the count with the first element as the new interval, so 00:00:10 shows as
        // "0:10".
        server.send(USER, "HandleTimer", """["00:00:10", "3"]""")
        assertTrue("restarted", host.runUntil(2_500) { timer.text == "0:10" })

        // An hour later the feed is read again.
        File(dataDir, "files/ticker.xml").writeText(
            "<rss><channel><item><title>Fresh news</title></item></channel></rss>"
        )
        // idleFor moves the main looper's clock past the hour. runUntil then gives the new fetch
        // time to complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        assertTrue("refreshed", host.runUntil(5_000) { (page.viewModel.rssState.value as? RssState.Show)?.text == "Fresh news" })
    }
}
