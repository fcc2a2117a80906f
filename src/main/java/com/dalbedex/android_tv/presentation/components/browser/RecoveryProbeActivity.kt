/*
 * Shows a full-screen CustomWebView that is driven by intent extras and logs under recovery tags.
 * Each intent, whether from onCreate or onNewIntent, can set a case label, turn a periodic
 * diagnostics loop on or off, clear the HTTP cache, reload, or load a URL. The page listener
 * counts loaded pages and errors in atomic counters. When diagnostics are enabled, a runnable logs
 * a heartbeat every five seconds and runs a DOM snapshot script, with at most one evaluation
 * outstanding at a time.
 */
package com.dalbedex.android_tv.presentation.components.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import com.dalbedex.android_tv.R
import java.util.concurrent.atomic.AtomicInteger

class RecoveryProbeActivity : Activity() {
    lateinit var browser: CustomWebView
        private set
    private var diagnosticsEnabled = false
    /**
     * Elapsed-realtime start of the DOM evaluation that is still waiting for its callback, or 0
     * when none is pending.
     */
    private var pendingSince = 0L
    /**
     * Numbers each DOM evaluation so that its logged result can be told apart from others.
     */
    private var probeSequence = 0
    /**
     * Atomic counters, so that readers on other threads see current counts.
     */
    val finishedPages = AtomicInteger()
    val pageErrors = AtomicInteger()
    private val diagnosticsHandler = Handler(Looper.getMainLooper())
    /**
     * Kept across intents; an intent whose case id is missing or malformed leaves the previous
     * value in place.
     */
    private var caseId = "unspecified"

    /**
     * Looks up the inner WebView by id on every access; this works only after onCreate has
     * assigned browser.
     */
    val renderer: WebView get() = browser.findViewById(R.id.vBrowser)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        browser = CustomWebView(this).apply {
            setPageListener(object : CustomWebView.PageListener {
                override fun onPageLoaded(url: String) {
                    val loaded = finishedPages.incrementAndGet()
                    Log.i("RecoveryInvestigation", "controlled_fault page_listener_loaded count=$loaded")
                }

                override fun onPageError(error: CustomWebView.PageError) {
                    val count = pageErrors.incrementAndGet()
                    Log.i("RecoveryInvestigation", "controlled_fault page_listener_error count=$count kind=${error.kind} code=${error.code}")
                }
            })
        }
        setContentView(
            browser,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // The launching intent goes through the same path as later intents delivered to
        // onNewIntent.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // Accepts 1 to 80 letters, digits, underscores or hyphens. For example, "run 1" fails the
        // match because of the space, so the previous caseId stays.
        caseId = intent.getStringExtra(EXTRA_CASE_ID)?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) }
            ?: caseId
        // If the extra is missing, the current setting is kept, so such an intent does not turn
        // diagnostics off.
        diagnosticsEnabled = intent.getBooleanExtra(EXTRA_DEEP_DIAGNOSTICS, diagnosticsEnabled)
        // Removing first leaves at most one diagnostics loop scheduled, even when intents arrive
        // repeatedly.
        diagnosticsHandler.removeCallbacks(diagnostics)
        if (diagnosticsEnabled) diagnosticsHandler.postDelayed(diagnostics, 1_000)
        // Only one of clear_cache or reload can apply per intent, since both compare the same
        // action extra; either one runs before any URL load.
        if (intent.getStringExtra(EXTRA_ACTION) == ACTION_CLEAR_CACHE) {
            Log.i("RecoveryDeep", "case=$caseId diagnostic_clear_http_cache")
            renderer.clearCache(true)
        }
        if (intent.getStringExtra(EXTRA_ACTION) == ACTION_RELOAD) {
            Log.i("RecoveryDeep", "case=$caseId manual_reload_positive_control")
            renderer.reload()
        }
        // Posting defers the load to a later main-thread pass, and the finishing and destroyed
        // checks skip the load if the activity is going away by then.
        intent.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() }?.let { requestedUrl ->
            browser.post { if (!isFinishing && !isDestroyed) browser.loadSafety(requestedUrl, USER_GESTURE_WINDOW_MS) }
        }
    }

    private val diagnostics = object : Runnable {
        override fun run() {
            // Ends the loop without rescheduling when diagnostics are off or the activity is
            // finishing or destroyed.
            if (!diagnosticsEnabled || isFinishing || isDestroyed) return
            val started = SystemClock.elapsedRealtime()
            // Age of the outstanding evaluation. For example, a pending start at 4000 ms and a
            // heartbeat at 12000 ms log pendingMs=8000.
            val pendingAgeMs = if (pendingSince == 0L) 0L else started - pendingSince
            Log.i(
                "RecoveryDeep",
                "case=$caseId heartbeat shown=${browser.isShown} focus=${hasWindowFocus()} pendingMs=$pendingAgeMs"
            )
            // A new evaluation starts only after the previous callback has cleared pendingSince,
            // so a stalled renderer shows up as a growing pendingMs instead of a pile of queued
            // scripts.
            if (pendingSince == 0L) {
                pendingSince = started
                val sequence = ++probeSequence
                renderer.evaluateJavascript(DIAGNOSTIC_SCRIPT) { value ->
                    Log.i("RecoveryDeep", "case=$caseId dom seq=$sequence elapsedMs=${SystemClock.elapsedRealtime() - started} value=$value")
                    // evaluateJavascript delivers this callback on the main thread, where run also
                    // executes; clearing the value lets the next heartbeat probe again.
                    pendingSince = 0
                }
            }
            // Reschedules every 5 s whether or not an evaluation is still pending.
            diagnosticsHandler.postDelayed(this, 5_000)
        }
    }

    override fun onDestroy() {
        // Drops pending heartbeats before the browser is released, so no later run touches a
        // released view.
        diagnosticsHandler.removeCallbacksAndMessages(null)
        // The lateinit check avoids UninitializedPropertyAccessException if browser was never
        // assigned.
        if (::browser.isInitialized) browser.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"
        private const val USER_GESTURE_WINDOW_MS = 100
        /**
         * Returns a JSON string describing: readyState; whether app-root exists and is mounted;
         * its child count; its text classed as empty, loading or other; counts of monitors,
         * loading cards and images; how many images are decoded or broken; and a 32-bit hash of
         * each image src.
         */
        internal val DIAGNOSTIC_SCRIPT = "(function(){var r=document.querySelector('app-root'),s=document.querySelector('full-screen');\n" +
            "var t=r?(r.textContent||'').replace(/\\s/g,''):'';\n" +
            "var imgs=s?Array.from(s.querySelectorAll('img')):[];\n" +
            "return JSON.stringify({ready:document.readyState,root:!!r,mounted:!!(r&&r.hasAttribute('ng-version')),\n" +
            "children:r?r.childElementCount:0,text:t===''?'empty':/^Loading(\\.\\.\\.|\u2026)$/.test(t)?'loading':'other',\n" +
            "screen:!!s,monitor:s?s.querySelectorAll('monitor').length:0,loading:s?s.querySelectorAll('.card-monitor.loading').length:0,\n" +
            "images:imgs.length,decoded:imgs.filter(function(i){return i.complete&&i.naturalWidth>0}).length,\n" +
            "broken:imgs.filter(function(i){return i.complete&&i.naturalWidth===0}).length,\n" +
            "imageKeys:imgs.map(function(i){var v=i.getAttribute('src')||'',h=0;for(var n=0;n<v.length;n++)h=(Math.imul(31,h)+v.charCodeAt(n))|0;return h;})});})()"
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_CASE_ID = "case_id"
        private const val EXTRA_DEEP_DIAGNOSTICS = "deep_diagnostics"
        private const val ACTION_RELOAD = "reload"
        private const val ACTION_CLEAR_CACHE = "clear_cache"
    }
}
