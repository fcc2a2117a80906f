package com.dalbedex.android_tv.playback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import com.dalbedex.android_tv.presentation.pages.demonstration.PlaybackState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Base of the playback tests: the playlist a test plays is written into the server's data before it starts, then the
 * device is paired, the playlist assigned and started as the operator does, and the playback page watched.
 */
abstract class PlaybackTest : AppTest() {
    /**
     * Throws a ClassCastException when another page is current, so use it only once the playback
     * page is shown.
     */
    val page: DemonstrationFragment get() = host.currentPage() as DemonstrationFragment
    /**
     * Reads the current value on each call; two reads can differ while the host runs.
     */
    val state: PlaybackState get() = page.viewModel.playbackState.value

    /** Playlist [id] of the server's data, made of [items] (JSON objects), with the transition given. */
    fun playlist(id: Int, transition: Int, vararg items: String) {
        val file = File(dataDir, "playlists.json")
        // Keeps the playlists already in the file, so a test can add several; the newest goes
        // first.
        val others = file.readText().trim().removePrefix("[").removeSuffix("]")
        file.writeText(
            """[{"Id": $id, "PlaylistTitle": "Test $id", "IsActive": true, "IsRepeated": true, "Transition": $transition,
            "PlaylistItems": [${items.joinToString(",")}]}, $others]"""
        )
    }

    /** Pairs the device, assigns playlist [id] and sends Start with it; ends on the playback page. */
    fun play(id: Int): DemonstrationFragment {
        // No schedule: the waiting page starts a delayed start on the latest download news, which a schedule's playlist
        // fetched after the assigned one would be.
        File(dataDir, "schedules.json").writeText("[]")
        pairDevice()
        server.assign(USER, id)
        // The app begins its playlist again when the assigned one becomes ready; that is awaited before Start, so a
        // late preparation can't replace what a test watches.
        assertTrue("assigned playlist ready", host.runUntil(30_000) {
            SharedPreferencesManager.getAssignedPlaylistId() == id && SharedPreferencesManager.isAssignedPlaylistPrepared()
        })
        host.run(100)
        // 4 is Start.
        command(4, id)
        assertTrue("playback page", host.runUntil(30_000) { host.currentPage() is DemonstrationFragment })
        return page
    }

    /** HandlePlaylist as the server sends it: [type] is the PlayerHandlingType, with playlist [id] when given. */
    fun command(type: Int, id: Int? = null) {
        // The ${'$'} puts a literal $playlist key into the JSON; a bare $ would begin a Kotlin
        // template.
        val playlist = id?.let { """"Playlist": {"${'$'}playlist": $it},""" }.orEmpty()
        server.send(USER, "HandlePlaylist", """[{"PlayerHandlingType": $type, $playlist "ScreenId": "", "NotifyIconTitle": "", "NotifyIconText": ""}]""")
    }

    /**
     * [also] narrows which state of type T counts. On timeout the message names the last state
     * seen.
     */
    inline fun <reified T : PlaybackState> await(millis: Long = 10_000, crossinline also: (T) -> Boolean = { true }): T {
        assertTrue("${T::class.simpleName} shown, was $state", host.runUntil(millis) { (state as? T)?.let(also) == true })
        // State is read again after the wait, so the cast fails if it changed in between.
        return state as T
    }

    /** What the view draws, as Robolectric records it (the text of a PDF page). */
    fun drawn(view: View): String {
        // A view not yet laid out has no size, and createBitmap throws on zero width or height.
        // Empty text makes the callers' checks wait instead.
        if (view.width == 0 || view.height == 0) return ""
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return shadowOf(bitmap).description
    }

    /**
     * Searches children depth first. A branch without a WebView throws, and runCatching skips it;
     * if none is found at all, firstNotNullOf throws.
     */
    fun webView(view: View): WebView = view as? WebView
        ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { webView(view.getChildAt(it)) }.getOrNull() }

    /** A quick swipe over the playback page by ([dx], [dy]) pixels from its middle (or from [atY]). */
    fun swipe(dx: Float, dy: Float, atY: Float? = null) {
        val layout = page.binding.swipeDetectingLayout
        val x = layout.width / 2f
        val y = atY ?: (layout.height / 2f)
        val down = SystemClock.uptimeMillis()
        for ((step, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // Three events 20 ms apart, at steps 0, 1 and 2 of half the offset. With dy = -300: y,
            // y-150, y-300.
            val event = MotionEvent.obtain(down, down + step * 20L, action, x + dx * step / 2, y + dy * step / 2, 0)
            layout.dispatchTouchEvent(event)
            event.recycle()
        }
        host.run(100)
    }

    /** Plays YouTube's part in the player page: the IFrame API reports what its player does. */
    fun youTube(vararg events: String) {
        val view = shadowOf(webView(page.binding.youtubePlayer))
        if (view.getJavascriptInterface("YouTubePlayerBridge") == null) {
            // The player view loads its page once told of the network; Android tells a new default-network callback of
            // the network that is up, Robolectric does not.
            val manager = host.app.getSystemService(ConnectivityManager::class.java)
            // Only the YouTube library's callbacks are told, so the app's own network listeners
            // get no extra onAvailable.
            shadowOf(manager).networkCallbacks.filter { it.javaClass.name.startsWith("com.pierfrancescosoffritti.") }
                .forEach { it.onAvailable(manager.activeNetwork!!) }
            host.run(100)
        }
        // Fails here if the bridge did not appear after the network was announced.
        val bridge = view.getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        for (event in events) {
            if (event == "READY") {
                bridge.sendYouTubeIFrameAPIReady()
                bridge.sendReady()
            } else {
                bridge.sendStateChange(event)
            }
            host.run(100)
        }
    }

    companion object {
        fun file(id: Int, position: Int, name: String, fileNo: Int, duration: String, extra: String = "") =
            """{"Id": $id, "PlaylistItemType": 1, "PlaylistItemTitle": "$name", "Duration": "$duration", "Position": $position,
            "PlaylistFileName": "$name", $extra "PlaylistItemLinks": [{"Id": ${id * 10}, "FileId": "5b0c2a10-000$fileNo-4c1e-8a00-00000000000$fileNo", "IsFile": true}]}"""

        fun url(id: Int, position: Int, url: String, duration: String, extra: String = "") =
            """{"Id": $id, "PlaylistItemType": 2, "PlaylistItemTitle": "$url", "Duration": "$duration", "Position": $position, $extra "PlaylistItemLinks": []}"""

        const val IMAGE = 1
        const val PDF = 2
        const val CLIP = 3
        /**
         * Transition values as the playlist JSON carries them.
         */
        const val FADE_WHITE = 0
        const val FADE_BLACK = 1
        const val CUT = 2
    }
}
