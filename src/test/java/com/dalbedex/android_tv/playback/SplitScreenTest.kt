/*
 * Drives split-screen playlist items through the playback page. Each test writes a playlist with
 * one split item, plays it with play(), waits for the Split state and then checks the page
 * binding's lane container and its two lanes. The first test covers lanes side by side with a
 * border, and what is left once the parent's three seconds run out. The second covers stacked
 * lanes without a border, holding a PdfView and a CustomWebView. It ends by swiping on the PDF
 * lane and reading the page text that ShadowPdfRendererPage records into the drawn bitmap's
 * description.
 */
package com.dalbedex.android_tv.playback

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.media3.ui.PlayerView
import com.dalbedex.android_tv.presentation.components.browser.CustomWebView
import com.dalbedex.android_tv.presentation.components.pdf.PdfView
import com.dalbedex.android_tv.presentation.pages.demonstration.PlaybackState
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J7: a split item shows two lanes, side by side or stacked, with its border, until its duration ends. */
class SplitScreenTest : PlaybackTest() {
    @Test
    fun aSplitItemShowsTwoLanesWithABorderUntilItsDurationEnds() {
        // One item carries both links. Its LayoutSplitViewType of 1 and its BordersSettings are
        // what the horizontal-orientation and foreground checks below expect. The URL item after
        // it gives the split's end somewhere to go.
        playlist(
            8, CUT,
            """{"Id": 81, "PlaylistItemType": 1, "PlaylistItemTitle": "Image | clip", "Duration": "00:00:03", "Position": 1,
            "LayoutSplitViewType": 1, "BordersSettings": {"Color": "#FFCC00", "Size": 4}, "PlaylistItemLinks": [
            {"Id": 811, "FileId": "5b0c2a10-0001-4c1e-8a00-000000000001", "IsFile": true},
            {"Id": 812, "FileId": "5b0c2a10-0003-4c1e-8a00-000000000003", "IsFile": true}]}""",
            url(82, 2, "http://127.0.0.1:9/after.html", "00:00:30"),
        )
        // play() returns only after the assigned playlist is prepared and the playback page is
        // shown, so the first state awaited belongs to the split item.
        play(8)

        await<PlaybackState.Split>()
        val lanes = page.binding.splitContentContainer
        assertEquals(LinearLayout.HORIZONTAL, lanes.orientation)
        // The border is drawn as the container's foreground, so a non-null foreground stands for
        // the BordersSettings having been applied.
        assertNotNull("border", lanes.foreground)
        // Lane contents appear after the Split state is published, hence the polling. The clip
        // lane counts only once its PlayerView's player has a current media item.
        assertTrue("image beside the clip", host.runUntil(3_000) {
            page.binding.splitFirstLane.getChildAt(0) is ImageView &&
                (page.binding.splitSecondLane.getChildAt(0) as? PlayerView)?.player?.currentMediaItem != null
        })

        // At the end of the parent's 3 s the lanes are released and the next item plays.
        await<PlaybackState.WebPage>(4_000)
        // Releasing the lanes removes their child views and clears the border. The first lane and
        // the foreground are checked for both.
        assertEquals(0, page.binding.splitFirstLane.childCount)
        assertNull(lanes.foreground)
    }

    @Test
    fun stackedLanesShowAPdfAndAWebPageAndTheSwipeTurnsThePdfLane() {
        // A single item lasting one minute keeps the split on screen for the whole test. Type 7
        // with no BordersSettings is the vertical, borderless case, and the second link is a Link
        // rather than a file, so it becomes the web lane.
        playlist(
            8, CUT,
            """{"Id": 81, "PlaylistItemType": 1, "PlaylistItemTitle": "PDF over page", "Duration": "00:01:00", "Position": 1,
            "LayoutSplitViewType": 7, "PlaylistItemLinks": [
            {"Id": 811, "FileId": "5b0c2a10-0002-4c1e-8a00-000000000002", "IsFile": true},
            {"Id": 812, "Link": "http://127.0.0.1:9/lane.html"}]}""",
        )
        play(8)

        await<PlaybackState.Split>()
        assertEquals(LinearLayout.VERTICAL, page.binding.splitContentContainer.orientation)
        assertNull("no border", page.binding.splitContentContainer.foreground)
        assertTrue("PDF lane", host.runUntil(3_000) { page.binding.splitFirstLane.getChildAt(0) is PdfView })
        val pdf = page.binding.splitFirstLane.getChildAt(0) as PdfView
        // webView() searches down the CustomWebView's children for the WebView, whose shadow
        // reports the last URL loaded.
        val web = page.binding.splitSecondLane.getChildAt(0) as CustomWebView
        assertEquals("http://127.0.0.1:9/lane.html", shadowOf(webView(web)).lastLoadedUrl)
        // The lane takes gestures once the PDF has loaded (its neighbour pages rendered).
        val preload = PdfView::class.java.getDeclaredField("preloadJob").apply { isAccessible = true }
        // preloadJob is private in PdfView and is read by reflection. A swipe before it completes
        // would not turn the page, so both the job and the first page's recorded text are awaited.
        // The "of 2" is the count of page objects that ShadowPdfRenderer finds in the document.
        assertTrue("first page", host.runUntil(3_000) { (preload.get(pdf) as Job?)?.isCompleted == true && "Page 1 of 2" in drawn(pdf) })

        // An upward swipe on the PDF lane turns its page.
        swipe(0f, -300f, atY = pdf.height / 4f)
        // The swipe starts a quarter of the way down the page, which falls inside the upper, PDF
        // lane of the stacked layout.
        assertTrue("second page", host.runUntil(2_000) { "Page 2 of 2" in drawn(pdf) })
    }
}
