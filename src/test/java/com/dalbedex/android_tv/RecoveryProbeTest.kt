package com.dalbedex.android_tv

import android.content.Intent
import android.os.Looper
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.components.browser.RecoveryProbeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** J25: the diagnostics page, started (as with adb) with the extras url, action and case_id. */
class RecoveryProbeTest : AppTest() {
    /**
     * Booleans go in as boolean extras and everything else as strings, so url, action and case_id
     * always arrive as strings.
     */
    private fun probe(vararg extras: Pair<String, Any>) = Intent(host.app, RecoveryProbeActivity::class.java).apply {
        extras.forEach { (key, value) -> if (value is Boolean) putExtra(key, value) else putExtra(key, value.toString()) }
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun pageLoadsTheUrlAndReloadsAsAsked() {
        val url = "http://127.0.0.1:${server.port()}/operator"
        val page = host.launch(RecoveryProbeActivity::class.java, probe("url" to url, "action" to "reload", "case_id" to "case-7"))
        // Idling the main looper runs the posted load and reload before the renderer is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val renderer = shadowOf(page.renderer)

        assertEquals(url, renderer.lastLoadedUrl)
        assertEquals(1, renderer.reloadInvocations)
        assertTrue(logs("RecoveryDeep").contains("case=case-7 manual_reload_positive_control"))
    }

    @Test
    fun laterIntentClearsTheCacheAndTheProbesAreLoggedUnderTheKeptCase() {
        val page = host.launch(RecoveryProbeActivity::class.java, probe("case_id" to "case-8", "deep_diagnostics" to true))
        val renderer = shadowOf(page.renderer)
        renderer.performSuccessfulPageLoadClientCallbacks() // the pages load from here on
        val url = "http://127.0.0.1:${server.port()}/operator"
        // This intent carries an unusable case_id. The log lines below still name case-8, so the
        // first valid case is kept.
        host.controller(page).newIntent(probe("action" to "clear_cache", "case_id" to "bad id!", "url" to url))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(renderer.wasClearCacheCalled())
        assertTrue(logs("RecoveryDeep").contains("case=case-8 diagnostic_clear_http_cache"))
        assertEquals(url, renderer.lastLoadedUrl)
        // This line is only logged because the successful load callbacks were switched on above.
        assertTrue(logs("RecoveryInvestigation").contains("controlled_fault page_listener_loaded count=1"))

        // The 1 s idle gives the first DOM probe time to be evaluated. Its callback is then
        // answered by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        renderer.lastEvaluatedJavascriptCallback.onReceiveValue("{\"ready\":\"complete\"}")
        // In these 5 s exactly two heartbeats must appear, and the DOM line must carry seq=1 and
        // the answered value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        val probeLog = logs("RecoveryDeep")
        assertEquals(2, probeLog.count { it.startsWith("case=case-8 heartbeat ") })
        assertTrue(probeLog.any { it.startsWith("case=case-8 dom seq=1 ") && it.endsWith("value={\"ready\":\"complete\"}") })
    }
}
