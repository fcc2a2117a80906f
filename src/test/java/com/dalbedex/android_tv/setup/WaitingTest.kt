/*
 * Tests the waiting page of a paired device. The first test assigns the sample playlist, snapshots
 * each state the page draws while the files download, then starts playback with a HandlePlaylist
 * message. The second test finishes all activities once the assignment reads as ready. It then
 * launches the splash again and expects the waiting page to show the stored assignment as ready,
 * without the server sending it again.
 */
package com.dalbedex.android_tv.setup

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import com.dalbedex.android_tv.presentation.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J4: the waiting page of a paired device, from "please assign" to the playback page. */
class WaitingTest : AppTest() {
    @Test
    fun anAssignedPlaylistIsShownWithItsProgressThenPlayed() {
        // A larger image (trailing bytes after the PNG's end), so that the sizes show.
        File(dataDir, "files/sample-image.png").appendBytes(ByteArray(1_572_864))
        pairDevice()
        val page = host.currentPage()!!.requireView()
        val title = page.findViewById<TextView>(R.id.title)
        assertTrue(host.runUntil(5_000) { title.text == host.app.getString(R.string.please_assign_playlist) })
        // Each snapshot holds the texts of the five views, in the order listed, followed by the
        // bar's progress.
        val shown = mutableListOf<List<String>>()
        val views = listOf(R.id.title, R.id.files_uploaded, R.id.tv_items_amount, R.id.loaded_file_size, R.id.tv_items_size_mb_value)
            .map { page.findViewById<TextView>(it) }
        val bar = page.findViewById<ProgressBar>(R.id.progress_bar_horizontal)
        // Each state the page renders, read once the page has drawn it.
        page.findViewById<TextView>(R.id.loaded_file_size).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The snapshot runs in the next main-looper message, after the rest of the same
                // update has set the other views. It is taken only while the bar is visible.
                Handler(Looper.getMainLooper()).postAtFrontOfQueue {
                    if (bar.visibility == View.VISIBLE) shown += views.map { it.text.toString() } + bar.progress.toString()
                }
            }
        })
        server.assign(USER, 1)
        assertTrue(host.runUntil(30_000) { title.text == "Ready to play 'Sample playlist'" })
        assertTrue(shown.isNotEmpty())
        // Index 0 is the title, 2 the item count and 4 the total size. Appending 1,572,864 bytes,
        // which is 1.5 × 1,048,576, makes the total round to "1.5" MB.
        assertTrue(shown.all { it[0] == "Assigning playlist 'Sample playlist'" && it[2] == "3" && it[4] == "1.5" })
        // Index 1 is files uploaded, 3 the loaded size and 5 the bar's progress. In the last
        // snapshot all three files are loaded, 1.5 MB has arrived and the bar is at 100.
        assertEquals(listOf("3", "1.5", "100"), shown.last().let { listOf(it[1], it[3], it[5]) })

        // The operator starts it.
        server.send(USER, "HandlePlaylist", """[{"PlayerHandlingType":4,"Playlist":{"${'$'}playlist":1},"ScreenId":"","NotifyIconTitle":"","NotifyIconText":""}]""")
        assertTrue(host.runUntil(15_000) { host.currentPage() is DemonstrationFragment })
    }

    @Test
    fun aLaterStartShowsTheDownloadedAssignmentAsReady() {
        pairDevice()
        server.assign(USER, 1)
        val ready = "Ready to play 'Sample playlist'"
        fun title() = host.currentPage()?.view?.findViewById<TextView>(R.id.title)?.text?.toString()
        assertTrue(host.runUntil(30_000) { title() == ready })
        // finishAll ends every activity, so the new launch has to rebuild the page from stored
        // state alone.
        host.finishAll()
        host.launch(SplashActivity::class.java)
        assertTrue(host.runUntil(10_000) { host.currentPage() is WaitingFragment && title() == ready })
    }
}
