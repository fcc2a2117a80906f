/*
 * Checks the rules under playback with the app under the host: turning server playlist items, read
 * from JSON with Gson, into playback items; a stop cancelling a pending delayed start; and the RSS
 * parser's handling of item fields. Each test builds its input inline, as JSON strings,
 * placeholder files or a temporary XML file, and asserts on what toPlaybackItems,
 * PlaybackStateCoordinator with SharedPreferencesManager, or RssFeedParser gives back. The item
 * tests call onDisk before converting, because whether a file item is in error depends on its file
 * being on the device.
 */
package com.dalbedex.android_tv.playback

import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItemState
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItemType
import com.dalbedex.android_tv.client.saLogic.playListPlayer.toPlaybackItems
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.demonstration.RssFeedParser
import com.dalbedex.android_tv.presentation.pages.demonstration.RssItem
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

/** The rules the playback jobs rest on: item conversion, a cancelled delayed start, the RSS feed parser. */
class PlaybackRulesTest : AppTest() {
    /**
     * Wraps the comma-joined objects in brackets so Gson reads one JSON array; an empty string
     * gives an empty list.
     */
    private fun items(json: String) = Gson().fromJson("[$json]", Array<PlaylistItem>::class.java).toList()

    /**
     * Writes a one-character file for each name in the app's external files folder under this
     * path, so items naming them count as on the device.
     */
    private fun onDisk(vararg names: String) {
        val folder = File(host.app.getExternalFilesDir(null), "GreenwareTechnologies/tv-client/Rules")
        folder.mkdirs()
        names.forEach { File(folder, it).writeText("x") }
    }

    @Test
    fun itemsBecomeTheKindTheirFileOrUrlNamesInPositionOrder() {
        onDisk("a.png", "b.mp4", "c.pdf")
        // A null duration writes JSON null rather than a quoted time, which the conversion treats
        // like a zero duration.
        fun file(id: Int, position: Int, name: String, duration: String?) =
            """{"Id": $id, "PlaylistItemType": 1, "Position": $position, "Duration": ${duration?.let { "\"$it\"" }},
            "PlaylistItemLinks": [{"FileId": "f$id", "PdfStartPage": 2, "File": {"Id": "f$id", "FileName": "$name"}}]}"""
        // Server positions 30, 20 and 10 for the first three items, so sorting reverses them;
        // missing.png has no file on disk.
        val played = items(
            listOf(
                file(1, 30, "a.png", "00:00:07"), file(2, 20, "b.mp4", "00:00:00"), file(3, 10, "c.pdf", null),
                file(4, 40, "missing.png", "00:00:07"),
                """{"Id": 5, "PlaylistItemType": 2, "Position": 50, "PlaylistItemTitle": "https://youtu.be/AbCdEfGhIjK"}""",
                """{"Id": 6, "PlaylistItemType": 2, "Position": 60, "PlaylistItemTitle": "example.org/menu"}""",
                """{"Id": 7, "PlaylistItemType": 4, "Position": 70}""",
            ).joinToString(",")
        ).toPlaybackItems()

        // Sorted by position 10, 20, 30, 40, …, the ids come out as 3, 2, 1, 4, 5, 6, 7.
        assertEquals(listOf("3", "2", "1", "4", "5", "6", "7"), played.map { it.id })
        // Positions are renumbered 1 to 7, whatever gaps the server's 10 to 70 leave.
        assertEquals((1..7).toList(), played.map { it.position })
        // The kind follows the name: .pdf, .mp4 and .png files, a youtu.be link, any other URL,
        // and PlaylistItemType 4 with neither.
        assertEquals(
            listOf(PlaybackItemType.Pdf, PlaybackItemType.ExVideo, PlaybackItemType.Image, PlaybackItemType.Image,
                PlaybackItemType.YtVideo, PlaybackItemType.WebPage, PlaybackItemType.Foreground),
            played.map { it.type },
        )
        // played[0] is c.pdf, which keeps its link's PdfStartPage of 2.
        assertEquals(2, played[0].pdfStartPage)
        // No duration, or zero, plays for five minutes.
        assertEquals(listOf("00:05:00", "00:05:00", "00:00:07"), played.take(3).map { it.duration })
        // A file that is not on the device is an item in error, which playback skips.
        assertEquals(PlaybackItemState.Error, played[3].state)
        // played[2] is a.png, whose file onDisk wrote.
        assertEquals(PlaybackItemState.None, played[2].state)
        assertEquals("https://youtu.be/AbCdEfGhIjK", played[4].url)
        // The URL is kept as given, with no scheme added.
        assertEquals("example.org/menu", played[5].url)
    }

    @Test
    fun aFolderItemPlaysItsFilesUntilItsDurationIsUsedUp() {
        // Each folder file lasts 25 s, against the item's 60 s.
        fun folderFile(name: String) = """{"Id": "$name", "FileName": "$name", "Duration": "00:00:25"}"""
        val played = items(
            """{"Id": 1, "PlaylistItemType": 1, "Position": 1, "IsLocal": true, "Duration": "00:01:00",
               "PlaylistItemLinks": [], "PlaylistFolderFiles": [${folderFile("c.mp4")}, ${folderFile("a.mp4")}, ${folderFile("d.mp4")}, ${folderFile("b.mp4")}]},
               {"Id": 2, "PlaylistItemType": 2, "Position": 2, "PlaylistItemTitle": "http://127.0.0.1/"}"""
        ).toPlaybackItems()

        // Name order; the third file is cut to the 10 s left, the fourth is left out; positions run on.
        assertEquals(listOf("a.mp4", "b.mp4", "c.mp4", "2"), played.map { it.id })
        // 60 s minus 25 minus 25 leaves 10 s for c.mp4, and nothing for d.mp4.
        assertEquals(listOf("00:00:25", "00:00:25", "00:00:10"), played.take(3).map { it.duration })
        assertEquals(listOf(1, 2, 3, 4), played.map { it.position })
    }

    @Test
    fun aSplitNeedsExactlyTwoLinksAndWithoutADurationPlaysFiveMinutes() {
        // A zero duration with split layout 7; only the links change between calls.
        fun split(links: String) = items(
            """{"Id": 9, "PlaylistItemType": 1, "Duration": "00:00:00", "LayoutSplitViewType": 7, "PlaylistItemLinks": [$links]}"""
        ).toPlaybackItems().single()
        // One file link and one web link make the two a split needs.
        val two = split("""{"FileId": "f1", "File": {"Id": "f1", "FileName": "left.png"}}, {"Link": "http://127.0.0.1/menu"}""")
        assertEquals(PlaybackItemType.Split, two.type)
        assertEquals("00:05:00", two.duration)
        // Any other number of links is no split.
        assertEquals(PlaybackItemType.Image, split("").type)
    }

    @Test
    fun aStopWhileADelayedStartWaitsCancelsIt() {
        // The order matters: the stop must come between preparing and completing the delayed
        // start.
        val playlist = Playlist(id = 6, playlistTitle = "Six")
        PlaybackStateCoordinator.prepareDelayedStart(playlist)
        PlaybackStateCoordinator.stopManual()
        // The download's completion comes after the stop: it starts nothing.
        PlaybackStateCoordinator.completeDelayedStart(playlist)
        // The screen stays waiting with no playing playlist, as after the stop.
        assertEquals(ScreenContentStatus.Waiting, SharedPreferencesManager.getScreenContentStatus())
        assertNull(SharedPreferencesManager.getPlayingPlaylist())
    }

    @Test
    fun theFeedParserKeepsItemsOnlyWithTheirOwnFields() {
        val feed = File.createTempFile("feed", ".xml").apply {
            // The first item's tags are upper case and neither item has a link, while the channel
            // does.
            writeText(
                """<rss><channel><title>Channel</title><link>http://127.0.0.1/</link>
                <item><TITLE>One</TITLE><description>First</description><PUBDATE>Mon, 01 Jan 2024 08:00:00 GMT</PUBDATE></item>
                <item><title>Two</title></item></channel></rss>"""
            )
        }
        // Upper-case tags are read, the channel's link is not copied into the items, and missing
        // fields come out as empty strings.
        assertEquals(
            listOf(RssItem("One", "", "First", "Mon, 01 Jan 2024 08:00:00 GMT"), RssItem("Two", "", "", "")),
            runBlocking { RssFeedParser(feed.toURI().toString()).parse() },
        )
    }
}
