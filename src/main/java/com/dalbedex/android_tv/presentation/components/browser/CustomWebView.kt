package com.dalbedex.android_tv.presentation.components.browser

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.services.ConnectivityObserver
import com.dalbedex.android_tv.client.services.NetworkConnectivityObserver

import java.net.InetSocketAddress
import java.net.Socket

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.catch

import timber.log.Timber

/**
 * Mutable fields are touched on the main thread. WebView callbacks arrive there, and recoveryScope
 * runs on Dispatchers.Main.immediate; only the socket connect is moved to IO, and it reads just a
 * local host value.
 */
class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr) {
    private val webView: WebView
    private val progressBar: ProgressBar

    private var pageListener: PageListener? = null
    private var externalOnTouchListener: ((MotionEvent) -> Boolean)? = null
    private var zoomLevel = 100
    /**
     * Used only to tell instances apart in diagnostic logs; identity hashes are not guaranteed
     * unique.
     */
    private val diagnosticViewId = System.identityHashCode(this)
    /**
     * Incremented in every onPageStarted. Probe loops and recovery checks capture it and stop
     * acting once it differs.
     */
    private var navigationId = 0
    /**
     * Stays 0 until the first page starts, and elapsedSinceNavigation treats that as "no
     * navigation".
     */
    private var navigationStartedAtMs = 0L
    /**
     * Per-navigation count of failure log calls, reset in onPageStarted and capped by
     * MAX_RESOURCE_FAILURE_LOGS.
     */
    private var resourceFailureLogs = 0
    /**
     * Set by main-frame errors and cleared by onPageStarted and loadSafety. While true,
     * onPageFinished does not report onPageLoaded.
     */
    private var mainFrameFailed = false
    /**
     * Lets loadSafety tell a repeated request for the same URL from a new one.
     */
    private var lastRequestedUrl: String? = null
    /**
     * Bumped by every loadSafety, even for the same URL. Probe results begun before a bump are
     * dropped.
     */
    private var playbackItemGeneration = 0
    private val loadingTracker = MawiPageLoadingTracker()
    /**
     * The page_probe event is logged only when readiness differs from this value.
     */
    private var lastPageReadiness: MawiPageReadiness? = null
    /**
     * Keeps the page_unready_persisted warning to once per unready period.
     */
    private var loadingPersistedLogged = false
    private val reloadLimiter = WebViewReloadLimiter()
    private var pageProbeJob: Job? = null
    private var connectivityJob: Job? = null
    /**
     * Conflated, so any burst of network events leaves at most one pending wakeup.
     */
    private var pageProbeWakeups: Channel<Unit>? = null
    private var released = false
    /**
     * SupervisorJob keeps a failure in the connectivity job from cancelling the probe job, and the
     * reverse. The whole scope is cancelled only in release().
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        // The layout must be inflated before the two findViewById calls, and setupWebView needs
        // both fields assigned.
        LayoutInflater.from(context).inflate(R.layout.view_browser, this, true)
        webView = findViewById(R.id.vBrowser)
        progressBar = findViewById(R.id.vProgress)
        setupWebView()
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Lets media autoplay without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            setSupportMultipleWindows(false)
            loadsImagesAutomatically = true
            blockNetworkImage = false
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Lets HTTPS pages load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.webViewClient =
            object : WebViewClient() {
                // Stopping the old probe first clears the tracker and readiness, so the new
                // navigation starts from a fresh state.
                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?,
                ) {
                    if (released) return
                    stopPageProbe()
                    mainFrameFailed = false
                    navigationId++
                    navigationStartedAtMs = SystemClock.elapsedRealtime()
                    resourceFailureLogs = 0
                    Timber.tag(DIAGNOSTIC_TAG).i(
                        "event=page_started viewId=$diagnosticViewId navigationId=$navigationId origin=${safeOrigin(url)}",
                    )
                    progressBar.visibility = VISIBLE
                    // Starting here rather than at finish means a page that never finishes loading
                    // is still watched.
                    if (isMawiScreenUrl(url)) startPageProbe()
                }

                override fun onPageFinished(
                    view: WebView,
                    url: String,
                ) {
                    if (released) return
                    Timber.tag(DIAGNOSTIC_TAG).i(
                        "event=page_finished viewId=$diagnosticViewId navigationId=$navigationId origin=${safeOrigin(url)} elapsedMs=${elapsedSinceNavigation()} mainFrameFailed=$mainFrameFailed",
                    )
                    progressBar.visibility = GONE
                    // Zoom is reapplied after each finish because each page has its own
                    // document.body.
                    setZoomLevel()

                    if (!mainFrameFailed) {
                        pageListener?.onPageLoaded(url)
                    }
                    // Covers a page whose finished URL is a screen URL when no probe was started
                    // for it; a running probe is left alone.
                    if (pageProbeJob == null && isMawiScreenUrl(url)) startPageProbe()
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    if (released) return
                    // A null request is treated as a subresource failure.
                    val isMainFrame = request?.isForMainFrame == true
                    val endpoint =
                        WebViewResourceDiagnostics.describe(request?.url?.encodedPath)
                    logResourceFailure(
                        "event=resource_error viewId=$diagnosticViewId navigationId=$navigationId mainFrame=$isMainFrame origin=${safeOrigin(request?.url?.toString())} endpoint=${endpoint.endpoint} resourcePath=${endpoint.path ?: "hidden"} code=${error?.errorCode} elapsedMs=${elapsedSinceNavigation()}",
                        isMainFrame,
                    )
                    // Setting mainFrameFailed keeps a later onPageFinished for this navigation
                    // from also reporting onPageLoaded.
                    if (isMainFrame) {
                        mainFrameFailed = true
                        progressBar.visibility = GONE
                        pageListener?.onPageError(
                            PageError(
                                PageErrorKind.NETWORK,
                                error?.errorCode,
                                error?.description?.toString(),
                            ),
                        )
                    }
                }

                // Mirrors onReceivedError for responses with an HTTP error status. It reports kind
                // HTTP with the status code and reason phrase.
                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?,
                ) {
                    if (released) return
                    val isMainFrame = request?.isForMainFrame == true
                    val endpoint =
                        WebViewResourceDiagnostics.describe(request?.url?.encodedPath)
                    logResourceFailure(
                        "event=http_error viewId=$diagnosticViewId navigationId=$navigationId mainFrame=$isMainFrame origin=${safeOrigin(request?.url?.toString())} endpoint=${endpoint.endpoint} resourcePath=${endpoint.path ?: "hidden"} status=${errorResponse?.statusCode} elapsedMs=${elapsedSinceNavigation()}",
                        isMainFrame,
                    )
                    if (isMainFrame) {
                        mainFrameFailed = true
                        progressBar.visibility = GONE
                        pageListener?.onPageError(
                            PageError(
                                PageErrorKind.HTTP,
                                errorResponse?.statusCode,
                                errorResponse?.reasonPhrase,
                            ),
                        )
                    }
                }
            }

        webView.webChromeClient =
            object : WebChromeClient() {
                // Only ERROR-level messages are logged, and they count against the same
                // per-navigation cap. The super result is returned so default console handling is
                // unchanged.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    if (!released && consoleMessage != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        logResourceFailure(
                            "event=console_error viewId=$diagnosticViewId navigationId=$navigationId source=${safeOrigin(consoleMessage.sourceId())} line=${consoleMessage.lineNumber()} elapsedMs=${elapsedSinceNavigation()}",
                            false,
                        )
                    }
                    return super.onConsoleMessage(consoleMessage)
                }
            }
    }

    /**
     * Subresource failures are logged while the counter is below 30. When the counter equals 30,
     * one resource_errors_suppressed notice is logged instead, and later subresource failures are
     * silent. Main-frame failures are always logged but still advance the counter, so after 29
     * subresource failures a main-frame error pushes it to 30 and the next subresource failure
     * produces the notice.
     */
    private fun logResourceFailure(
        message: String,
        mainFrame: Boolean,
    ) {
        if (mainFrame || resourceFailureLogs < MAX_RESOURCE_FAILURE_LOGS) {
            Timber.tag(DIAGNOSTIC_TAG).w(message)
        } else if (resourceFailureLogs == MAX_RESOURCE_FAILURE_LOGS) {
            Timber.tag(DIAGNOSTIC_TAG).w(
                "event=resource_errors_suppressed viewId=$diagnosticViewId navigationId=$navigationId",
            )
        }
        resourceFailureLogs++
    }

    /**
     * Returns -1 before any page has started; otherwise milliseconds since the last onPageStarted.
     */
    private fun elapsedSinceNavigation(): Long =
        if (navigationStartedAtMs == 0L) {
            -1L
        } else {
            SystemClock.elapsedRealtime() - navigationStartedAtMs
        }

    private fun safeOrigin(url: String?): String {
        val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull()
        val host =
            uri?.host?.takeIf { it.length <= 120 && SAFE_HOST.matches(it) }
                ?: return "unknown"
        // Uri reports -1 when no port is written.
        return if (uri.port >= 0) "$host:${uri.port}" else host
    }

    private fun startPageProbe() {
        // The loop ends when a new navigation starts, on release, or on cancellation.
        val probedNavigation = navigationId
        // Each probe gets a new channel, and stopPageProbe closes the previous one.
        val wakeups = Channel<Unit>(Channel.CONFLATED)
        pageProbeWakeups = wakeups
        pageProbeJob = recoveryScope.launch {
            var intervalMs = PAGE_PROBE_UNREADY_INTERVAL_MS
            while (isActive && !released && probedNavigation == navigationId) {
                // Waits up to intervalMs. A wakeup cuts the wait short and gives true; a timeout
                // yields null, which becomes false. The first wait is always 5 seconds.
                val woken = withTimeoutOrNull(intervalMs) {
                    wakeups.receive()
                    true
                } == true
                // A hidden view is not probed, and the next wait stretches to 15 seconds.
                if (!isShown()) {
                    intervalMs = PAGE_PROBE_HEALTHY_INTERVAL_MS
                    continue
                }
                val probedItem = playbackItemGeneration
                val readiness = probePage()
                // If loadSafety ran while the script was evaluating, the result describes the
                // previous item, so it is dropped and the interval is kept.
                if (probedItem != playbackItemGeneration) continue
                val now = SystemClock.elapsedRealtime()
                if (woken) {
                    Timber.tag(DIAGNOSTIC_TAG).i(
                        "event=recovery_network_available viewId=$diagnosticViewId navigationId=$navigationId state=${readiness.state.logValue} documentComplete=${readiness.documentComplete}",
                    )
                }
                // The tracker is updated before the recovery decision so its unready start and due
                // time include this sample.
                observePageReadiness(readiness, now)
                maybeRecoverPage(now, readiness)
                // An unready page is probed every 5 seconds and any other state every 15 seconds.
                intervalMs =
                    if (readiness.state.isUnready) {
                        PAGE_PROBE_UNREADY_INTERVAL_MS
                    } else {
                        PAGE_PROBE_HEALTHY_INTERVAL_MS
                    }
            }
        }
    }

    /**
     * A change in unreadySinceMs across observe marks the start or end of an unready period, so
     * the persisted-warning flag is re-armed.
     */
    private fun observePageReadiness(
        readiness: MawiPageReadiness,
        nowMs: Long,
    ) {
        val previousUnreadySinceMs = loadingTracker.unreadySinceMs
        loadingTracker.observe(readiness, nowMs)
        if (previousUnreadySinceMs != loadingTracker.unreadySinceMs) {
            loadingPersistedLogged = false
        }
        if (readiness != lastPageReadiness) {
            Timber.tag(DIAGNOSTIC_TAG).i(
                "event=page_probe viewId=$diagnosticViewId navigationId=$navigationId state=${readiness.state.logValue} documentComplete=${readiness.documentComplete} graceMs=${loadingTracker.gracePeriodMs} elapsedMs=${elapsedSinceNavigation()}",
            )
            lastPageReadiness = readiness
            // Reaching IMAGE or SCREEN_OTHER clears the reload limiter's history.
            if (readiness.state == MawiPageState.IMAGE || readiness.state == MawiPageState.SCREEN_OTHER) {
                reloadLimiter.reset()
            }
        }

        val unreadySinceMs = loadingTracker.unreadySinceMs
        // For example, unready since 100000 ms and now at 121000 ms gives 21000 ≥ 20000, so one
        // warning is logged for that period.
        if (
            !loadingPersistedLogged &&
            unreadySinceMs != 0L &&
            nowMs - unreadySinceMs >= PAGE_LOADING_PERSISTED_MS
        ) {
            Timber.tag(DIAGNOSTIC_TAG).w(
                "event=page_unready_persisted viewId=$diagnosticViewId navigationId=$navigationId state=${readiness.state.logValue} documentComplete=${readiness.documentComplete} durationMs=${nowMs - unreadySinceMs} graceMs=${loadingTracker.gracePeriodMs}",
            )
            loadingPersistedLogged = true
        }
    }

    /**
     * After the channel is closed and nulled, connectivity wakeups are skipped. The reload limiter
     * is not reset here; loadSafety does that when the URL changes.
     */
    private fun stopPageProbe() {
        pageProbeJob?.cancel()
        pageProbeJob = null
        pageProbeWakeups?.close()
        pageProbeWakeups = null
        lastPageReadiness = null
        loadingTracker.reset()
        loadingPersistedLogged = false
    }

    /**
     * Turns the evaluateJavascript callback into a suspension. If the coroutine is cancelled
     * before the callback, the isActive check drops the result.
     */
    private suspend fun probePage(): MawiPageReadiness =
        suspendCancellableCoroutine { continuation ->
            webView.evaluateJavascript(PAGE_PROBE_SCRIPT) { result ->
                if (continuation.isActive) {
                    continuation.resume(MawiPageProbe.parse(result))
                }
            }
        }

    /**
     * Both conditions must hold: the URL contains /#/Screen/ and its explicit port is
     * MAWI_SCREEN_PORT. A URL with no port gives -1 and does not match.
     */
    private fun isMawiScreenUrl(url: String?): Boolean =
        url?.contains("/#/Screen/") == true &&
            runCatching { Uri.parse(url).port }.getOrNull() == MAWI_SCREEN_PORT

    /**
     * Runs only while visible and once the tracker reports recovery due. Each stage can stop it:
     * the limiter's check reservation, backend reachability, a fresh probe confirming the stall,
     * and the limiter's reload plan.
     */
    private suspend fun maybeRecoverPage(
        nowMs: Long,
        readiness: MawiPageReadiness,
    ) {
        if (!isShown() || !loadingTracker.isRecoveryDue(nowMs)) return
        val currentUrl = webView.url ?: return
        if (!isMawiScreenUrl(currentUrl)) return
        val host = runCatching { Uri.parse(currentUrl).host }.getOrNull() ?: return
        val stalledDurationMs = nowMs - loadingTracker.unreadySinceMs
        // A false result means the limiter declines a check now, so nothing is probed or logged.
        if (!reloadLimiter.reserveCheck(nowMs, loadingTracker.unreadySinceMs)) return
        // These are captured to detect, after each suspension, whether the page or item has
        // changed.
        val checkedNavigation = navigationId
        val checkedItem = playbackItemGeneration
        Timber.tag(DIAGNOSTIC_TAG).i(
            "event=recovery_check viewId=$diagnosticViewId navigationId=$navigationId state=${readiness.state.logValue} documentComplete=${readiness.documentComplete} stalledMs=$stalledDurationMs graceMs=${loadingTracker.gracePeriodMs} backendPort=$MAWI_BACKEND_PORT",
        )

        // Opens a TCP connection to the page's host on the backend port with a 2-second timeout.
        // Any exception, such as a refusal, timeout or unresolved host, counts as unreachable, and
        // use closes the socket.
        val backendReachable =
            withContext(Dispatchers.IO) {
                runCatching {
                    Socket().use { socket ->
                        socket.connect(
                            InetSocketAddress(host, MAWI_BACKEND_PORT),
                            BACKEND_CONNECT_TIMEOUT_MS,
                        )
                    }
                }.isSuccess
            }
        // State may have changed during the IO suspension, so the check is abandoned on release, a
        // new navigation, a new load, or the view being hidden.
        if (
            released ||
            checkedNavigation != navigationId ||
            checkedItem != playbackItemGeneration ||
            !isShown()
        ) return

        if (!backendReachable) {
            // The limiter's return value decides whether this deferral is logged.
            if (reloadLimiter.recordBackendUnavailable()) {
                Timber.tag(DIAGNOSTIC_TAG).w(
                    "event=recovery_deferred viewId=$diagnosticViewId navigationId=$navigationId reason=backend_unreachable backendPort=$MAWI_BACKEND_PORT",
                )
            }
            return
        }

        // Re-check the page itself once the backend accepts connections.
        val latestReadiness = probePage()
        // Same staleness test as above, since probePage also suspends.
        if (
            released ||
            checkedNavigation != navigationId ||
            checkedItem != playbackItemGeneration ||
            !isShown()
        ) return
        val latestProbeNowMs = SystemClock.elapsedRealtime()
        observePageReadiness(latestReadiness, latestProbeNowMs)

        // The page may have progressed while the backend was checked. shouldRecover still being
        // true means it is unready but inside the grace period; otherwise it is no longer unready.
        if (!loadingTracker.isRecoveryDue(latestProbeNowMs)) {
            val reason =
                if (latestReadiness.shouldRecover) "page_grace_period" else "page_not_unready"
            Timber.tag(DIAGNOSTIC_TAG).i(
                "event=recovery_cancelled viewId=$diagnosticViewId navigationId=$navigationId reason=$reason state=${latestReadiness.state.logValue} documentComplete=${latestReadiness.documentComplete} graceMs=${loadingTracker.gracePeriodMs}",
            )
            return
        }

        // A null plan means the limiter refuses a reload now. Otherwise the plan's attempt number,
        // reason and cooldown are logged.
        val reloadPlan = reloadLimiter.recordBackendReachable(SystemClock.elapsedRealtime()) ?: return
        Timber.tag(DIAGNOSTIC_TAG).w(
            "event=recovery_reload viewId=$diagnosticViewId navigationId=$navigationId state=${latestReadiness.state.logValue} documentComplete=${latestReadiness.documentComplete} graceMs=${loadingTracker.gracePeriodMs} attempt=${reloadPlan.number} reason=${reloadPlan.reason} regularCooldownMs=${reloadPlan.regularCooldownMs}",
        )
        // Reloading the same URL goes through onPageStarted, which stops this probe and starts a
        // new one for the reloaded page.
        webView.reload()
    }

    /**
     * Starts collecting connectivity once per attachment and skips this if released or already
     * collecting. A failing observer is logged and its flow ends until the next attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (released || connectivityJob?.isActive == true) return
        connectivityJob =
            recoveryScope.launch {
                NetworkConnectivityObserver(context.applicationContext)
                    .observe()
                    .catch {
                        Timber.tag(DIAGNOSTIC_TAG).w(
                            "event=recovery_deferred viewId=$diagnosticViewId reason=network_observer_failed",
                        )
                    }.collect { status ->
                        if (status == ConnectivityObserver.Status.Available) {
                            // trySend does not suspend. It only wakes a running probe, and is
                            // skipped when none exists.
                            pageProbeWakeups?.trySend(Unit)
                        }
                    }
            }
    }

    /**
     * Only connectivity collection stops on detach. A running probe loop keeps going but skips
     * probing while isShown() is false.
     */
    override fun onDetachedFromWindow() {
        connectivityJob?.cancel()
        connectivityJob = null
        super.onDetachedFromWindow()
    }

    private fun setZoomLevel() {
        if (released) return
        // zoomLevel is a percentage, so 150 sets a zoom of 1.5.
        val js = "javascript:document.body.style.zoom = ${zoomLevel.toDouble() / 100}"
        webView.evaluateJavascript(js, null)
    }

    fun loadSafety(
        url: String,
        zoomLevel: Int,
    ) {
        check(!released) { "WebView has already been released" }
        val newUrl =
            if (url.startsWith(HTTP_PREFIX) || url.startsWith(HTTPS_PREFIX)) url else "$HTTP_PREFIX$url"

        this.zoomLevel = zoomLevel
        mainFrameFailed = false
        playbackItemGeneration++
        if (lastRequestedUrl != newUrl) {
            stopPageProbe()
            reloadLimiter.reset()
            lastRequestedUrl = newUrl
        }
        Timber.tag(DIAGNOSTIC_TAG).i(
            "event=load_requested viewId=$diagnosticViewId origin=${safeOrigin(newUrl)}",
        )
        loadUrl(newUrl)
    }

    fun setPageListener(listener: PageListener?) {
        pageListener = listener
    }

    /**
     * Calling it again does nothing. Cancelling the scope first stops coroutines from touching the
     * WebView during teardown. Each WebView call is wrapped so one failure does not skip the rest,
     * and a default client replaces this one so later callbacks no longer reach this instance;
     * destroy comes last.
     */
    fun release() {
        if (released) return
        released = true
        recoveryScope.cancel()
        stopPageProbe()
        pageListener = null
        (parent as? ViewGroup)?.removeView(this)
        (webView.parent as? ViewGroup)?.removeView(webView)
        removeAllViews()
        runCatching { webView.stopLoading() }
        runCatching { webView.onPause() }
        runCatching { webView.webChromeClient = null }
        runCatching { webView.webViewClient = WebViewClient() }
        runCatching { webView.clearHistory() }
        runCatching { webView.removeAllViews() }
        runCatching { webView.destroy() }
    }

    private fun loadUrl(url: String) {
        // Guards the internal path, since loadSafety throws but callers inside the class may run
        // after release.
        if (released) return
        webView.loadUrl(url)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The external listener's return value is ignored; the superclass decides whether the
        // event is consumed.
        externalOnTouchListener?.invoke(event)
        return super.onTouchEvent(event)
    }

    /**
     * onPageLoaded fires from onPageFinished only when no main-frame error occurred since the last
     * page start or load request. onPageError fires once per main-frame error.
     */
    interface PageListener {
        fun onPageLoaded(url: String)

        fun onPageError(error: PageError)
    }

    /**
     * code holds the WebView error code for NETWORK and the HTTP status for HTTP. Either may be
     * null when the callback supplied no error object.
     */
    data class PageError(
        val kind: PageErrorKind,
        val code: Int?,
        val description: String?,
    )

    enum class PageErrorKind(
        val logValue: String,
    ) {
        NETWORK("network"),
        HTTP("http"),
    }

    companion object {
        private const val DIAGNOSTIC_TAG = "WebViewDiag"
        private const val MAX_RESOURCE_FAILURE_LOGS = 30
        private const val PAGE_PROBE_HEALTHY_INTERVAL_MS = 15_000L
        private const val PAGE_PROBE_UNREADY_INTERVAL_MS = 5_000L
        /**
         * How long a page may stay unready before page_unready_persisted is logged.
         */
        private const val PAGE_LOADING_PERSISTED_MS = 20_000L
        private const val BACKEND_CONNECT_TIMEOUT_MS = 2_000
        private const val MAWI_BACKEND_PORT = 60_668
        private const val MAWI_SCREEN_PORT = 60_669
        private const val HTTP_PREFIX = "http://"
        private const val HTTPS_PREFIX = "https://"
        /**
         * Allows only letters, digits, dots, colons and hyphens in logged hosts.
         */
        private val SAFE_HOST = Regex("[A-Za-z0-9.:-]+")
        /**
         * The script returns a bitmask: 1 when the document is complete, 2 when a full-screen
         * element exists, 4, 8 and 16 for a loading card, an image and a monitor element inside
         * it, and 32 when app-root has no ng-version, no children and only a Loading text.
         */
        private val PAGE_PROBE_SCRIPT =
            """
            (function(){var s=document.querySelector('full-screen');var r=document.querySelector('app-root');var t=r&&(r.textContent||'').replace(/\s/g,'');var b=!s&&r&&!r.hasAttribute('ng-version')&&r.childElementCount===0&&(t==='Loading...'||t==='Loading…');var l=s&&s.querySelector('.card-monitor.loading');var i=s&&s.querySelector('img');var m=s&&s.querySelector('monitor');return (document.readyState==='complete'?1:0)|(s?2:0)|(l?4:0)|(i?8:0)|(m?16:0)|(b?32:0);})()
            """.trimIndent()
    }
}
