/*
 * Records playback diagnostics for one video lane as a Media3 AnalyticsListener, prefixing every
 * log line with the generation, parent id and lane index. Mutable fields collect buffering spells,
 * dropped frames, bandwidth samples and decoder events. Dropped-frame logs are throttled, and
 * bandwidth logs are both throttled and gated on verbose diagnostics. onPlaybackStateChanged takes
 * only the state and overrides nothing, so buffering is tracked only when it is called directly.
 * logReleaseSummary closes any open buffering span and prints the totals together with the
 * player's DecoderCounters.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.dalbedex.android_tv.diagnostics.TestLog
import timber.log.Timber

/**
 * Every timestamp here comes from elapsedRealtimeMs, which defaults to the monotonic
 * SystemClock.elapsedRealtime but can be any clock function.
 */
internal class SplitVideoTelemetry(
    private val generation: Long,
    private val parentId: String,
    private val laneIndex: Int,
    private val elapsedRealtimeMs: () -> Long = { SystemClock.elapsedRealtime() }
) : AnalyticsListener {
    // All elapsedMs values and the first-frame latency are measured from the moment this object is
    // constructed.
    private val prepareStartedMs = elapsedRealtimeMs()
    // Null means no loading event has arrived yet, so the first event always passes the duplicate
    // check.
    private var lastLoadingState: Boolean? = null
    private var decoderName: String? = null
    private var firstFrameLogged = false
    // Non-null only during an open buffering spell, and holds that spell's start time.
    private var bufferingStartedMs: Long? = null
    private var bufferingCount = 0
    private var bufferingDurationMs = 0L
    private var droppedFrameCount = 0L
    // Long.MIN_VALUE means no dropped-frame log has been written yet, so the first batch is always
    // logged.
    private var lastDroppedFramesLogMs = Long.MIN_VALUE
    private var bandwidthSampleCount = 0
    private var bandwidthBytes = 0L
    private var lastBandwidthEstimate = 0L
    private var lastBandwidthLogMs = Long.MIN_VALUE
    private var decoderReleasedCount = 0

    // A repeated BUFFERING state neither restarts nor recounts the spell, and any other state
    // closes it; e.g. BUFFERING at 1000, BUFFERING at 1200 and READY at 1500 give bufferingCount 1
    // and 500 ms.
    fun onPlaybackStateChanged(playbackState: Int) {
        val now = elapsedRealtimeMs()
        if (playbackState == Player.STATE_BUFFERING) {
            if (bufferingStartedMs == null) {
                bufferingStartedMs = now
                bufferingCount++
            }
        } else {
            finishBuffering(now)
        }
    }

    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        // The state is recorded before the verbose check, so turning verbose on later does not
        // emit a stale repeat.
        if (lastLoadingState == isLoading) return
        lastLoadingState = isLoading
        if (!TestLog.verboseDiagnosticsEnabled) return
        log("event=video_loading isLoading=$isLoading elapsedMs=${elapsedSincePrepare()}")
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // The name is kept for the first-frame and release-summary lines, which otherwise print
        // "unknown".
        this.decoderName = decoderName
        log(
            "event=video_decoder_initialized decoder=${decoderName.safeCodecPart()} " +
                "initDurationMs=$initializationDurationMs elapsedMs=${elapsedSincePrepare()}"
        )
    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        // This count is the fallback in the release summary when no DecoderCounters are passed.
        decoderReleasedCount++
        log(
            "event=video_decoder_released decoder=${decoderName.safeCodecPart()} " +
                "releaseCount=$decoderReleasedCount elapsedMs=${elapsedSincePrepare()}"
        )
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        log(
            buildString {
                append("event=video_input_format ")
                append("mime=${format.sampleMimeType.safeCodecPart()} ")
                append("codecs=${format.codecs.safeCodecPart()} ")
                append("width=${format.width} height=${format.height} frameRate=${format.frameRate} ")
                append("bitrate=${format.bitrate} ")
                append("decoderReuse=${decoderReuseEvaluation?.result ?: "unknown"}")
            }
        )
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        // Only the first rendered frame is logged per instance, so its latency is
        // construction-to-first-frame.
        if (firstFrameLogged) return
        firstFrameLogged = true
        log(
            "event=video_first_frame firstFrameLatencyMs=${elapsedSincePrepare()} " +
                "renderTimeMs=$renderTimeMs decoder=${decoderName.safeCodecPart()}"
        )
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        // The total grows with every batch, even suppressed ones; e.g. batches at 0, 2000 and 6000
        // ms log at 0 and 6000, and the second log's total includes the 2000 ms batch.
        droppedFrameCount += droppedFrames
        val now = elapsedRealtimeMs()
        if (lastDroppedFramesLogMs != Long.MIN_VALUE &&
            now - lastDroppedFramesLogMs < DROPPED_FRAMES_LOG_INTERVAL_MS
        ) {
            return
        }
        lastDroppedFramesLogMs = now
        warn(
            "event=video_dropped_frames batch=$droppedFrames total=$droppedFrameCount " +
                "windowMs=$elapsedMs elapsedMs=${elapsedSincePrepare()}"
        )
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // Totals update before the verbose check, so the release summary has them whether or not
        // verbose logging is on.
        bandwidthSampleCount++
        bandwidthBytes = bandwidthBytes.saturatingAdd(totalBytesLoaded)
        lastBandwidthEstimate = bitrateEstimate
        if (!TestLog.verboseDiagnosticsEnabled) return
        val now = elapsedRealtimeMs()
        // The first sample always logs; after that, at most one line per 10 s.
        if (bandwidthSampleCount != 1 &&
            now - lastBandwidthLogMs < BANDWIDTH_LOG_INTERVAL_MS
        ) {
            return
        }
        lastBandwidthLogMs = now
        log(
            "event=video_bandwidth samples=$bandwidthSampleCount loadTimeMs=$totalLoadTimeMs " +
                "bytes=$totalBytesLoaded bitrateEstimate=$bitrateEstimate"
        )
    }

    fun logReleaseSummary(decoderCounters: DecoderCounters?) {
        // Closes any open buffering span, so a stall still in progress at release counts toward
        // bufferingMs.
        finishBuffering(elapsedRealtimeMs())
        // ensureUpdated syncs the counters before they are read; null counters print 0 for each
        // field, except the release count, which falls back to this listener's own.
        val counters = decoderCounters?.also { it.ensureUpdated() }
        log(
            buildString {
                append("event=video_release_summary ")
                append("decoder=${decoderName.safeCodecPart()} ")
                append("elapsedMs=${elapsedSincePrepare()} ")
                append("firstFrame=$firstFrameLogged ")
                append("bufferingCount=$bufferingCount ")
                append("bufferingMs=$bufferingDurationMs ")
                append("droppedCallbacksTotal=$droppedFrameCount ")
                append("bandwidthSamples=$bandwidthSampleCount ")
                append("bandwidthBytes=$bandwidthBytes ")
                append("lastBitrateEstimate=$lastBandwidthEstimate ")
                append("decoderInitCount=${counters?.decoderInitCount ?: 0} ")
                append("decoderReleaseCount=${counters?.decoderReleaseCount ?: decoderReleasedCount} ")
                append("queuedInputBuffers=${counters?.queuedInputBufferCount ?: 0} ")
                append("skippedInputBuffers=${counters?.skippedInputBufferCount ?: 0} ")
                append("renderedOutputBuffers=${counters?.renderedOutputBufferCount ?: 0} ")
                append("skippedOutputBuffers=${counters?.skippedOutputBufferCount ?: 0} ")
                append("droppedBuffers=${counters?.droppedBufferCount ?: 0} ")
                append("droppedInputBuffers=${counters?.droppedInputBufferCount ?: 0} ")
                append("maxConsecutiveDropped=${counters?.maxConsecutiveDroppedBufferCount ?: 0} ")
                append("droppedToKeyframe=${counters?.droppedToKeyframeCount ?: 0} ")
                append("frameProcessingOffsetUs=${counters?.totalVideoFrameProcessingOffsetUs ?: 0} ")
                append("frameProcessingOffsetCount=${counters?.videoFrameProcessingOffsetCount ?: 0}")
            }
        )
    }

    private fun finishBuffering(now: Long) {
        // A negative span (now before start) is clamped to 0, so it cannot reduce the total.
        bufferingStartedMs?.let { startedMs ->
            bufferingDurationMs = bufferingDurationMs.saturatingAdd(
                (now - startedMs).coerceAtLeast(0L)
            )
        }
        bufferingStartedMs = null
    }

    private fun elapsedSincePrepare(): Long = (elapsedRealtimeMs() - prepareStartedMs).coerceAtLeast(0L)

    private fun log(details: String) {
        Timber.tag(TAG).i(
            "generation=%s parentId=%s lane=%s %s",
            generation,
            parentId,
            laneIndex,
            details
        )
    }

    // Same prefix as log, but at warning level; only dropped-frame events use it.
    private fun warn(details: String) {
        Timber.tag(TAG).w(
            "generation=%s parentId=%s lane=%s %s",
            generation,
            parentId,
            laneIndex,
            details
        )
    }

    // Replaces every character outside letters, digits and ._,+- with an underscore, then keeps at
    // most 120 characters; e.g. "video/avc" becomes "video_avc", and null becomes "unknown".
    private fun String?.safeCodecPart(): String =
        this
            ?.replace(UNSAFE_LOG_CHARACTERS, "_")
            ?.take(MAX_CODEC_LOG_LENGTH)
            ?: "unknown"

    // Clamps at Long.MAX_VALUE instead of overflowing.
    private fun Long.saturatingAdd(value: Long): Long {
        // Only a positive addend can overflow upward; a zero or negative one is added directly.
        if (value > 0L && this > Long.MAX_VALUE - value) return Long.MAX_VALUE
        return this + value
    }

    private companion object {
        const val TAG = "SplitPlayback"
        const val MAX_CODEC_LOG_LENGTH = 120
        const val DROPPED_FRAMES_LOG_INTERVAL_MS = 5_000L
        const val BANDWIDTH_LOG_INTERVAL_MS = 10_000L
        val UNSAFE_LOG_CHARACTERS = Regex("[^a-zA-Z0-9._,+-]")
    }
}
