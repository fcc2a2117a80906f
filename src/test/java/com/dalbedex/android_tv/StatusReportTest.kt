/*
 * Pairs the device, starts playlist playback and then checks the status reports the device posts
 * to the test server. Before each server command, a test records how many posts already exist.
 * screensSince then reads only the screens in later "/ImageCache/Post" bodies, so each assertion
 * sees only reports made after that command. imageSize decodes a report's Base64 PNG to check its
 * pixel size. The first test covers content status, time left, progress percentages and switching
 * the image off. The second checks that each of two commands brings the snapshot back to 120 by
 * 120.
 */
package com.dalbedex.android_tv

import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.TextView
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import org.junit.Assert.assertTrue
import org.junit.Test

/** J15: TimerService reports the screen's status and snapshot; SetRefreshRate, ChangeScreenImageResolution, ResetScreensImageResolution, ShowImageInSnapshot. */
class StatusReportTest : AppTest() {
    /**
     * drop(from) skips posts made before the index, and flatMap merges the screens list of every
     * matching post body into one list.
     */
    private fun screensSince(from: Int): List<Map<*, *>> = server.posts(USER).drop(from)
        .filter { it["Path"] == "/ImageCache/Post" }
        .flatMap { ((it["Body"] as Map<*, *>)["screens"] as List<*>).map { screen -> screen as Map<*, *> } }

    /**
     * Returns null when Image is missing, not a string or empty, so a report without an image
     * never equals a size pair.
     */
    private fun imageSize(screen: Map<*, *>): Pair<Int, Int>? = (screen["Image"] as? String)?.takeIf { it.isNotEmpty() }?.let {
        val png = Base64.decode(it, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(png, 0, png.size).let { bitmap -> bitmap.width to bitmap.height }
    }

    @Test
    fun statusWithSnapshotGoesToTheServerEveryFewSeconds() {
        pairDevice()
        server.assign(USER, 1)
        assertTrue("ready", host.runUntil(30_000) {
            host.currentPage()?.view?.findViewById<TextView>(R.id.title)?.text?.toString() == "Ready to play 'Sample playlist'"
        })
        // ${'$'} puts a literal dollar sign into the raw string, so the key sent is "$playlist".
        server.send(USER, "HandlePlaylist", """[{"PlayerHandlingType":4,"Playlist":{"${'$'}playlist":1},"NotifyIconTitle":"Start","NotifyIconText":""}]""")
        assertTrue("playback page", host.runUntil(20_000) { host.currentPage() is DemonstrationFragment })

        // The post count before the resolution command marks where the checks start.
        val from = server.posts(USER).size
        server.send(USER, "ChangeScreenImageResolution", """[{"ScreenId":"$USER","ImageResolutionWidth":60,"ImageResolutionHeight":40}, true]""")
        val items = setOf("sample-image.png", "sample-document.pdf", "sample-clip.mp4")
        assertTrue("status with a 60x40 snapshot", host.runUntil(20_000) {
            screensSince(from).any {
                it["ScreenContentStatus"] == "Playing" && it["PlaylistTitle"] == "Sample playlist" && it["ApplicationTitle"] in items &&
                    it["AppTimeLeft"].toString().matches(Regex("""\d\d:\d\d:\d\d""")) && it["AppTimeLeft"] != "00:00:00" &&
                    imageSize(it) == (60 to 40)
            }
        })
        // Each item's progress runs up to 100 percent as its time runs out.
        val progress = { screensSince(from).mapNotNull { (it["AppPercentProgress"] as Number?)?.toInt() } }
        assertTrue("progress up to 100", host.runUntil(30_000) { 100 in progress() })
        // Every percentage seen since the mark, not only the last one, must lie in 0..100.
        assertTrue(progress().all { it in 0..100 })

        server.send(USER, "ShowImageInSnapshot", "[false]")
        // The pause lets posts already under way finish before the new mark, so those posts cannot
        // break the check that no report carries an image.
        host.run(1_000)
        val later = server.posts(USER).size
        assertTrue("status without image", host.runUntil(10_000) { screensSince(later).isNotEmpty() })
        assertTrue(screensSince(later).none { it.containsKey("Image") })
    }

    /** Back to 120 x 120 when the server resets the resolution, and when it stops image posting (no refresh rate). */
    @Test
    fun snapshotResolutionFallsBackTo120() {
        pairDevice()
        // Each pass first sets 60 by 40 and confirms it. A later 120 by 120 can then only come
        // from the command under test.
        for ((method, args) in listOf("ResetScreensImageResolution" to """[["$USER"]]""", "SetRefreshRate" to """["", null, 0, 0]""")) {
            var from = server.posts(USER).size
            server.send(USER, "ChangeScreenImageResolution", """[{"ScreenId":"$USER","ImageResolutionWidth":60,"ImageResolutionHeight":40}, true]""")
            assertTrue("60x40", host.runUntil(15_000) { screensSince(from).any { imageSize(it) == (60 to 40) } })
            host.run(1_000)
            server.send(USER, method, args)
            host.run(1_000)
            // The mark is reset after the command, so 120 by 120 posts from an earlier pass cannot
            // satisfy this pass's check.
            from = server.posts(USER).size
            assertTrue("120x120 after $method", host.runUntil(15_000) { screensSince(from).any { imageSize(it) == (120 to 120) } })
        }
    }
}
