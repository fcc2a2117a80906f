package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.net.toUri
import androidx.core.view.doOnLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItemState
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItemType
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitLayout
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlayback
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaybackLane
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitSharedFolder
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitSharedFolderCursor
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import com.dalbedex.android_tv.presentation.components.browser.CustomWebView
import com.dalbedex.android_tv.presentation.components.pdf.PdfView
import com.dalbedex.android_tv.utils.extractSplitYouTubeVideoId
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * All work happens on the main thread: views are changed directly, every timer is posted to
 * mainHandler, and file lookups switch back through Dispatchers.Main.immediate. configureLayout
 * gives the two lane containers LinearLayout weights, so they are expected to be children of
 * container.
 */
internal class SplitPlaybackRenderer(
    private val container: LinearLayout,
    private val firstLaneContainer: FrameLayout,
    private val secondLaneContainer: FrameLayout
) {
    private val context = container.context
    /**
     * Index 0 is the first lane and index 1 the second. Every per-lane list and array below is
     * sized LANE_COUNT and uses the same index.
     */
    private val laneContainers = listOf(firstLaneContainer, secondLaneContainer)
    /**
     * Holds the release closure for a plain lane's current content, or, for a shared-folder lane,
     * the closure that tears down the whole runtime. clear and failLane invoke it and then set it
     * to null.
     */
    private val laneReleases = MutableList<(() -> Unit)?>(LANE_COUNT) { null }
    /**
     * Set only when a plain (non-folder) lane fails. From then on isLaneContentCurrent returns
     * false for that lane, so late callbacks are dropped until clear resets the flag. When every
     * entry is true, the parent_all_lanes_failed log is written.
     */
    private val laneFailed = BooleanArray(LANE_COUNT)
    /**
     * True while a lane shows nothing: after a failure, or between shared-folder items until the
     * next item is ready. When both entries are true, logAllLanesEmptyIfNeeded writes one error
     * log.
     */
    private val laneCurrentlyEmpty = BooleanArray(LANE_COUNT)
    /**
     * Non-null only for lanes rendered from a shared folder. A non-null entry switches laneReady,
     * failLane, registerLaneRelease and isLaneContentCurrent into per-item handling.
     */
    internal val sharedFolderRuntimes = MutableList<SharedFolderLaneRuntime?>(LANE_COUNT) { null }
    /**
     * At most one pending file lookup per lane. A new lookup, a folder item change and clear each
     * cancel the previous one.
     */
    internal val fileResolveJobs = MutableList<Job?>(LANE_COUNT) { null }
    /**
     * Filled only by video lanes that take part in the synchronized start. The lane's release
     * closure empties the slot.
     */
    private val synchronizedVideoPlayers = MutableList<SynchronizedVideoPlayer?>(LANE_COUNT) { null }
    /**
     * Set to true for both lanes at render time when a synchronized start is required. It is
     * consumed by the first video created in that lane, or by that lane's failure, so later videos
     * in a folder lane start on their own.
     */
    private val initialVideoPending = BooleanArray(LANE_COUNT)
    /**
     * Holds PDF views whose document has finished loading. Only these views can receive page
     * gestures.
     */
    private val readyPdfViews = MutableList<PdfView?>(LANE_COUNT) { null }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs local file lookups off the main thread. Each lookup is tracked per lane in
     * fileResolveJobs so it can be cancelled.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    // Incremented on every clear so that callbacks from an older render can detect they are stale.
    private var generation = 0L
    /**
     * The parent currently shown. isCurrent requires both this id and the generation to match, and
     * clear sets it back to null.
     */
    private var parentItemId: String? = null
    /**
     * The absolute SystemClock.elapsedRealtime deadline of the current parent. The video-start
     * timeout and the YouTube load gate read it, and it is null after clear.
     */
    internal var parentDeadlineElapsedRealtime: Long? = null
    private var parentStopRunnable: Runnable? = null
    /**
     * Created fresh for each render. It records the prepare, ready and error times of each lane,
     * and the ready log lines depend on its answers.
     */
    private var timingTracker: SplitPlaybackTimingTracker? = null
    private var allLanesEmptyLogged = false
    private var isContentStretched = false
    /**
     * Exists only while the current render requires a synchronized video start. clear releases it
     * and sets it to null.
     */
    internal var videoStartCoordinator: SplitVideoStartCoordinator? = null
    private var videoStartTimeoutRunnable: Runnable? = null

    fun render(
        parentId: String,
        split: SplitPlayback,
        durationMs: Long,
        deadlineElapsedRealtime: Long
    ) {
        // Clearing first releases the previous parent's players, timers and callbacks, and bumps
        // generation before any new closure captures renderGeneration.
        clear("replace")
        // Uses the same clock as the deadline. For example, a deadline of 10000 with the clock at
        // 7000 leaves 3000 ms.
        val remainingParentDurationMs =
            deadlineElapsedRealtime - SystemClock.elapsedRealtime()
        // When the deadline has already passed, nothing is drawn. parentItemId stays null after
        // the clear above, so gestures and stray callbacks for this parent are rejected.
        if (remainingParentDurationMs <= 0L) {
            Timber.tag(TAG).w(
                "event=parent_render_skipped parentId=%s durationMs=%s reason=deadline-expired",
                parentId,
                durationMs
            )
            return
        }
        parentItemId = parentId
        this.parentDeadlineElapsedRealtime = deadlineElapsedRealtime
        isContentStretched = split.isContentStretched
        // Captured after clear has bumped the counter. Every timer and callback created below
        // compares against this value.
        val renderGeneration = generation
        timingTracker = SplitPlaybackTimingTracker(
            parentStartedMs = SystemClock.elapsedRealtime(),
            laneCount = LANE_COUNT
        )
        // Must run before any lane renders, because renderResolvedVideo reads initialVideoPending
        // and videoStartCoordinator to decide whether to hold its player.
        if (split.requiresSynchronizedVideoStart()) {
            initialVideoPending.fill(true)
            // The coordinator is given the lane indices {0, 1} as the set of lanes to wait for.
            videoStartCoordinator = SplitVideoStartCoordinator(laneContainers.indices.toSet())
        }
        configureLayout(split.layout)
        // Applied after the layout change. If the container has not been measured yet, the
        // reported thickness in the diagnostics can be null.
        val borderRenderDiagnostics = applySplitBorder(
            parentId = parentId,
            layout = split.layout,
            rawSize = split.border?.sizeLevel,
            rawColor = split.border?.color
        )
        Timber.tag(TAG).i(
            "event=parent_render generation=%s parentId=%s layout=%s durationMs=%s " +
                "remainingDurationMs=%s deadlineElapsedRealtime=%s legacyContentStretched=%s laneFitToScreen=%s " +
                "laneTypes=%s borderEnabled=%s borderState=%s borderRawSize=%s borderSize=%s " +
                "borderColor=%s borderThicknessPx=%s borderViewport=%sx%s",
            renderGeneration,
            parentId,
            split.layout,
            durationMs,
            remainingParentDurationMs,
            deadlineElapsedRealtime,
            split.isContentStretched,
            split.lanes.map { it.fitToScreen },
            split.lanes.map { lane ->
                lane.sharedFolder?.let { "SharedFolder(${it.items.size})" } ?: lane.type
            },
            borderRenderDiagnostics.enabled,
            borderRenderDiagnostics.state,
            borderRenderDiagnostics.rawSize,
            borderRenderDiagnostics.appliedSize,
            borderRenderDiagnostics.colorForLog,
            borderRenderDiagnostics.thicknessPx,
            container.width,
            container.height
        )

        // Ends the parent by clearing everything once the remaining time runs out. The isCurrent
        // guard keeps a runnable that outlived its render from clearing a later one.
        val stopRunnable = Runnable {
            if (!isCurrent(renderGeneration, parentId)) return@Runnable
            Timber.tag(TAG).i(
                "event=parent_render_deadline generation=%s parentId=%s durationMs=%s action=release-renderers",
                renderGeneration,
                parentId,
                durationMs
            )
            clear("parent-duration-elapsed")
        }
        parentStopRunnable = stopRunnable
        // For example, with 3000 ms remaining, the lanes are released 3 s from now unless clear
        // runs earlier.
        mainHandler.postDelayed(stopRunnable, remainingParentDurationMs)

        // The position of each lane in split.lanes becomes its lane index, which also indexes
        // every per-lane array and the lane containers.
        split.lanes.forEachIndexed { laneIndex, lane ->
            renderLane(renderGeneration, parentId, laneIndex, lane)
        }
    }

    /**
     * Releases everything belonging to the current parent and resets the state of every lane. It
     * also works with nothing rendered: the release closures are then null and only the reset
     * runs.
     */
    fun clear(reason: String) {
        // Incrementing first invalidates every captured renderGeneration, so callbacks fired while
        // the closures below release players and views are ignored.
        generation++
        container.foreground = null
        parentStopRunnable?.let(mainHandler::removeCallbacks)
        parentStopRunnable = null
        cancelVideoStartTimeout()
        // The coordinator is released before the lane closures run, so a video release cannot feed
        // it a readiness or failure vote.
        videoStartCoordinator?.release()
        videoStartCoordinator = null
        parentDeadlineElapsedRealtime = null
        val clearedParentId = parentItemId
        // Each release runs inside runCatching, so a failing lane is logged and the other lane is
        // still released and reset.
        laneReleases.forEachIndexed { index, release ->
            runCatching { release?.invoke() }
                .onFailure { error ->
                    Timber.tag(TAG).w(
                        "event=lane_release_error parentId=%s lane=%s reason=%s errorType=%s",
                        clearedParentId,
                        index,
                        reason,
                        error.safeType()
                    )
                }
            laneReleases[index] = null
            // Cancels a lookup still in flight. Its continuation would be ignored anyway, because
            // the generation has changed.
            fileResolveJobs[index]?.cancel()
            fileResolveJobs[index] = null
            sharedFolderRuntimes[index] = null
            synchronizedVideoPlayers[index] = null
            initialVideoPending[index] = false
            readyPdfViews[index] = null
            laneFailed[index] = false
            laneCurrentlyEmpty[index] = false
            laneContainers[index].removeAllViews()
            // Leaves each lane black so an empty lane matches the background that failure paths
            // use.
            laneContainers[index].setBackgroundColor(Color.BLACK)
        }
        // Logs only when a parent was actually shown, so a clear on an idle renderer produces no
        // release log.
        if (clearedParentId != null) {
            Timber.tag(TAG).i(
                "event=parent_release generation=%s parentId=%s reason=%s",
                generation,
                clearedParentId,
                reason
            )
        }
        parentItemId = null
        timingTracker = null
        allLanesEmptyLogged = false
        isContentStretched = false
    }

    /**
     * Returns true only when a ready PDF lane under the point turned to the next page. It returns
     * false for a stale parent or when no ready PDF covers the point.
     */
    fun showNextPdfPageAt(expectedParentId: String, containerX: Float, containerY: Float): Boolean {
        return routePdfGesture(expectedParentId, containerX, containerY, PdfGestureDirection.NEXT)
    }

    fun showPreviousPdfPageAt(expectedParentId: String, containerX: Float, containerY: Float): Boolean {
        return routePdfGesture(expectedParentId, containerX, containerY, PdfGestureDirection.PREVIOUS)
    }

    /**
     * Builds a hit area for each lane holding a ready PDF, lets SplitPdfGestureTargetResolver
     * choose a lane from the point, and turns the page in that lane's PdfView.
     */
    private fun routePdfGesture(
        parentId: String,
        containerX: Float,
        containerY: Float,
        direction: PdfGestureDirection
    ): Boolean {
        val activeParentId = parentItemId
        // A gesture aimed at a parent that is no longer shown is logged and ignored.
        if (activeParentId != parentId) {
            Timber.tag(TAG).i(
                "event=pdf_gesture parentId=%s direction=%s result=ignored reason=parent-mismatch activeParentId=%s",
                parentId,
                direction.logValue,
                activeParentId
            )
            return false
        }

        // A view contributes a hit area only if it is ready, still a child of its own lane
        // container, attached and visible. getHitRect gives the lane's bounds in the coordinates
        // of its parent, which is the space containerX and containerY are given in.
        val hitAreas = readyPdfViews.mapIndexedNotNull { laneIndex, pdfView ->
            if (
                pdfView == null ||
                pdfView.parent !== laneContainers[laneIndex] ||
                !pdfView.isAttachedToWindow ||
                !pdfView.isShown
            ) {
                return@mapIndexedNotNull null
            }

            val hitRect = Rect()
            laneContainers[laneIndex].getHitRect(hitRect)
            SplitPdfLaneHitArea(
                laneIndex = laneIndex,
                left = hitRect.left,
                top = hitRect.top,
                right = hitRect.right,
                bottom = hitRect.bottom
            )
        }
        // The resolver may return null when the point falls in no area. A returned index is
        // checked again through getOrNull below.
        val targetLaneIndex =
            SplitPdfGestureTargetResolver.resolve(containerX, containerY, hitAreas)
        val targetPdfView = if (targetLaneIndex != null) {
            readyPdfViews.getOrNull(targetLaneIndex)
        } else {
            null
        }
        if (targetLaneIndex != null && targetPdfView != null) {
            when (direction) {
                PdfGestureDirection.NEXT -> targetPdfView.showNextPage()
                PdfGestureDirection.PREVIOUS -> targetPdfView.showPreviousPage()
            }
            Timber.tag(TAG).i(
                "event=pdf_gesture parentId=%s direction=%s result=handled lane=%s",
                activeParentId,
                direction.logValue,
                targetLaneIndex
            )
            return true
        }

        Timber.tag(TAG).d(
            "event=pdf_gesture parentId=%s direction=%s result=ignored reason=no-ready-pdf-at-point pdfLanes=%s",
            activeParentId,
            direction.logValue,
            hitAreas.map { it.laneIndex }
        )
        return false
    }

    /**
     * Gives both lanes weight 1 and a zero size along the split axis, so they share the container
     * equally. For example, 1920 px wide in LEFT_RIGHT gives each lane 960 px before padding.
     */
    private fun configureLayout(layout: SplitLayout) {
        container.orientation = when (layout) {
            SplitLayout.LEFT_RIGHT -> LinearLayout.HORIZONTAL
            SplitLayout.TOP_BOTTOM -> LinearLayout.VERTICAL
        }
        laneContainers.forEach { laneContainer ->
            laneContainer.layoutParams = when (layout) {
                SplitLayout.LEFT_RIGHT -> LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
                SplitLayout.TOP_BOTTOM -> LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            }
        }
        container.requestLayout()
    }

    /**
     * Sets a SplitBorderDrawable as the container foreground, or none, and returns what was
     * applied so render can log it in one line.
     */
    private fun applySplitBorder(
        parentId: String,
        layout: SplitLayout,
        rawSize: Int?,
        rawColor: String?
    ): BorderRenderDiagnostics {
        // Cleared first, so every early return below leaves no border from the previous parent.
        container.foreground = null
        // A null size means no border was configured. Zero or a negative size means it was turned
        // off. Both leave the foreground empty.
        if (rawSize == null || rawSize <= 0) {
            return BorderRenderDiagnostics(
                enabled = false,
                state = if (rawSize == null) "absent" else "disabled",
                rawSize = rawSize
            )
        }

        // An unreadable color turns the border off instead of falling back to a default color.
        val parsedColor = SplitBorderColorParser.parse(rawColor)
        if (parsedColor == null) {
            Timber.tag(TAG).w(
                "event=border_config_invalid parentId=%s reason=invalid-color rawSize=%s action=disable-border",
                parentId,
                rawSize
            )
            return BorderRenderDiagnostics(
                enabled = false,
                state = "invalid-color",
                rawSize = rawSize
            )
        }

        // Sizes above MAX_BORDER_SIZE are capped and logged. For example, a raw 14 becomes 10 with
        // state clamped, while a raw 7 stays 7 with state applied.
        val sizeLevel = rawSize.coerceAtMost(MAX_BORDER_SIZE)
        val sizeState = if (sizeLevel == rawSize) "applied" else "clamped"
        if (sizeState == "clamped") {
            Timber.tag(TAG).w(
                "event=border_config_invalid parentId=%s reason=size-out-of-range rawSize=%s " +
                    "appliedSize=%s action=clamp",
                parentId,
                rawSize,
                sizeLevel
            )
        }
        val drawable = SplitBorderDrawable(
            layout = layout,
            borderSize = sizeLevel,
            color = parsedColor
        )
        // Before logging after layout, the doOnLayout block checks that the same parent and
        // drawable are still in place, so a border replaced in the meantime is not reported.
        container.foreground = drawable
        // Geometry is only known after layout, so the resolved thickness is logged once laid out.
        container.doOnLayout { laidOutContainer ->
            if (parentItemId == parentId && laidOutContainer.foreground === drawable) {
                Timber.tag(TAG).i(
                    "event=border_geometry parentId=%s layout=%s size=%s color=%s " +
                        "thicknessPx=%s viewport=%sx%s",
                    parentId,
                    layout,
                    sizeLevel,
                    SplitBorderColorParser.formatForLog(parsedColor),
                    SplitBorderThicknessResolver.resolve(
                        borderSize = sizeLevel,
                        width = laidOutContainer.width,
                        height = laidOutContainer.height
                    ),
                    laidOutContainer.width,
                    laidOutContainer.height
                )
            }
        }
        // Computed from the current size, which is 0 before the first layout. A result of zero or
        // less is reported as null thickness.
        val thicknessPx = SplitBorderThicknessResolver.resolve(
            borderSize = sizeLevel,
            width = container.width,
            height = container.height
        ).takeIf { it > 0 }
        return BorderRenderDiagnostics(
            enabled = true,
            state = sizeState,
            rawSize = rawSize,
            appliedSize = sizeLevel,
            colorForLog = SplitBorderColorParser.formatForLog(parsedColor),
            thicknessPx = thicknessPx
        )
    }

    /**
     * Records the prepare time and logs the lane, then routes it: a shared folder wins over the
     * lane's own type, an error state fails the lane, and anything else goes to renderContentLane.
     */
    private fun renderLane(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        timingTracker?.markPrepared(laneIndex, SystemClock.elapsedRealtime())
        Timber.tag(TAG).i(
            "event=lane_prepare generation=%s parentId=%s lane=%s type=%s state=%s fileId=%s " +
                "source=%s zoom=%s pdfStartPage=%s",
            renderGeneration,
            parentId,
            laneIndex,
            lane.type,
            lane.state,
            lane.fileId,
            lane.safeSource(),
            lane.zoomLevel,
            lane.pdfStartPage
        )
        // A lane with a shared folder is handled as a folder even when its own type or state would
        // say otherwise.
        lane.sharedFolder?.let { sharedFolder ->
            renderSharedFolderLane(
                renderGeneration = renderGeneration,
                parentId = parentId,
                laneIndex = laneIndex,
                lane = lane,
                sharedFolder = sharedFolder
            )
            return
        }
        if (lane.state == PlaybackItemState.Error) {
            failLane(renderGeneration, parentId, laneIndex, lane, "invalid-source")
            return
        }
        renderContentLane(
            renderGeneration = renderGeneration,
            parentId = parentId,
            laneIndex = laneIndex,
            lane = lane
        )
    }

    /**
     * Serves both plain lanes and each shared-folder item, which advanceSharedFolder passes in as
     * a copied lane. The error check here is what catches folder items whose content is in an
     * error state.
     */
    private fun renderContentLane(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        if (lane.state == PlaybackItemState.Error) {
            failLane(renderGeneration, parentId, laneIndex, lane, "invalid-source")
            return
        }

        // Any type without a renderer fails the lane, with the type included in the reason.
        when (lane.type) {
            PlaybackItemType.ExVideo -> renderVideo(renderGeneration, parentId, laneIndex, lane)
            PlaybackItemType.YtVideo -> renderYouTubeVideo(renderGeneration, parentId, laneIndex, lane)
            PlaybackItemType.Image -> renderImage(renderGeneration, parentId, laneIndex, lane)
            PlaybackItemType.Pdf -> renderPdf(renderGeneration, parentId, laneIndex, lane)
            PlaybackItemType.WebPage -> renderWebPage(renderGeneration, parentId, laneIndex, lane)
            else -> failLane(
                renderGeneration,
                parentId,
                laneIndex,
                lane,
                "unsupported-type-${lane.type}"
            )
        }
    }

    /**
     * Creates the runtime that cycles through the folder's items and shows the first one. An empty
     * or erroneous folder fails the lane instead.
     */
    private fun renderSharedFolderLane(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane,
        sharedFolder: SplitSharedFolder
    ) {
        // No runtime is registered yet at this point, so failLane takes the plain-lane path: the
        // lane is marked failed and stays black until the parent deadline.
        if (
            lane.state == PlaybackItemState.Error ||
            sharedFolder.items.isEmpty()
        ) {
            Timber.tag(TAG).e(
                "event=shared_folder_lane_error generation=%s parentId=%s lane=%s source=%s reason=empty-or-unmapped " +
                    "action=wait-parent-duration",
                renderGeneration,
                parentId,
                laneIndex,
                sharedFolder.sourceKey
            )
            failLane(renderGeneration, parentId, laneIndex, lane, "shared-folder-empty-or-unmapped")
            return
        }

        // Registered before the first advance, because isSharedFolderRuntimeCurrent and
        // isLaneContentCurrent look the runtime up in this list.
        val runtime = SharedFolderLaneRuntime(sharedFolder)
        sharedFolderRuntimes[laneIndex] = runtime
        // The lane-level release tears down the whole runtime. The release of each individual item
        // is kept separately in runtime.currentRelease.
        laneReleases[laneIndex] = { releaseSharedFolderRuntime(laneIndex, runtime) }
        Timber.tag(TAG).i(
            "event=shared_folder_lane_start generation=%s parentId=%s lane=%s source=%s itemCount=%s",
            renderGeneration,
            parentId,
            laneIndex,
            sharedFolder.sourceKey,
            sharedFolder.items.size
        )
        advanceSharedFolder(
            renderGeneration = renderGeneration,
            parentId = parentId,
            laneIndex = laneIndex,
            runtime = runtime,
            reason = "start"
        )
    }

    /**
     * Replaces the item shown in a folder lane with the next one from the cursor, starts its
     * prepare watchdog and renders it. It is reached at start, after an item's duration, and after
     * an error skip.
     */
    private fun advanceSharedFolder(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        runtime: SharedFolderLaneRuntime,
        reason: String
    ) {
        // Timers from an older render, from a failed lane or from a replaced runtime do nothing
        // here.
        if (!isSharedFolderRuntimeCurrent(renderGeneration, parentId, laneIndex, runtime)) return

        // Both timers are cancelled and the current item is released before the next one is
        // chosen, so only one item owns the lane. The release also bumps childGeneration whenever
        // something was shown.
        cancelFolderAdvance(runtime)
        cancelFolderPrepareWatchdog(runtime)
        releaseCurrentFolderContent(laneIndex, runtime)
        laneContainers[laneIndex].removeAllViews()
        laneContainers[laneIndex].setBackgroundColor(Color.BLACK)

        // The cursor returns the next index, cycle and child generation, which replace all three
        // runtime fields. Before the first advance the runtime's itemIndex is -1.
        val advance = SplitSharedFolderCursor.advance(
            currentItemIndex = runtime.itemIndex,
            currentCycle = runtime.cycle,
            currentChildGeneration = runtime.childGeneration,
            itemCount = runtime.folder.items.size
        )
        // The ready count of the cycle that just finished is logged, then reset for the new cycle.
        if (advance.wrapped) {
            Timber.tag(TAG).i(
                "event=shared_folder_cycle generation=%s parentId=%s lane=%s source=%s cycle=%s " +
                    "readyItems=%s itemCount=%s",
                renderGeneration,
                parentId,
                laneIndex,
                runtime.folder.sourceKey,
                runtime.cycle,
                runtime.readyItemsInCycle,
                runtime.folder.items.size
            )
            runtime.readyItemsInCycle = 0
        }
        runtime.itemIndex = advance.itemIndex
        runtime.cycle = advance.cycle
        runtime.childGeneration = advance.childGeneration

        // The index from the cursor is used directly as the list index.
        val folderItem = runtime.folder.items[runtime.itemIndex]
        // A fresh instance token lets callbacks of the previous item be recognized as stale.
        val content = folderItem.content.copy(instanceToken = runtime.childGeneration)
        runtime.currentContent = content
        runtime.currentReady = false
        runtime.currentDurationMs = folderItem.durationMs
        // The watchdog time is the item's duration capped between 5 s and 15 s. For example, 3000
        // ms becomes 5000, 8000 stays 8000 and 60000 becomes 15000.
        val prepareTimeoutMs = folderItem.durationMs.coerceIn(
            SHARED_FOLDER_MIN_PREPARE_TIMEOUT_MS,
            SHARED_FOLDER_MAX_PREPARE_TIMEOUT_MS
        )
        // The lane counts as empty until this item reports ready through laneReady.
        laneCurrentlyEmpty[laneIndex] = true
        Timber.tag(TAG).i(
            "event=shared_folder_item_start generation=%s parentId=%s lane=%s source=%s cycle=%s " +
                "itemIndex=%s childGeneration=%s itemCount=%s fileId=%s type=%s durationMs=%s " +
                "prepareTimeoutMs=%s reason=%s",
            renderGeneration,
            parentId,
            laneIndex,
            runtime.folder.sourceKey,
            runtime.cycle,
            runtime.itemIndex,
            runtime.childGeneration,
            runtime.folder.items.size,
            content.fileId,
            content.type,
            folderItem.durationMs,
            prepareTimeoutMs,
            reason.safeLogPart()
        )
        // If the item is not ready in time, failLane sends it into failSharedFolderItem. If the
        // item has already been replaced, the isLaneContentCurrent check in failLane makes the
        // late watchdog do nothing.
        val prepareTimeoutRunnable = Runnable {
            failLane(
                renderGeneration = renderGeneration,
                parentId = parentId,
                laneIndex = laneIndex,
                lane = content,
                reason = "shared-folder-prepare-timeout"
            )
        }
        runtime.prepareTimeoutRunnable = prepareTimeoutRunnable
        mainHandler.postDelayed(prepareTimeoutRunnable, prepareTimeoutMs)
        // The renderer's registerLaneRelease call stores the item's release in
        // runtime.currentRelease, because runtime.currentContent is this same copy.
        renderContentLane(renderGeneration, parentId, laneIndex, content)
    }

    /**
     * Skips a broken folder item: the lane turns black and the next item is tried after
     * SHARED_FOLDER_ERROR_DELAY_MS. laneFailed is never set here, so the folder keeps cycling.
     */
    private fun failSharedFolderItem(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        runtime: SharedFolderLaneRuntime,
        lane: SplitPlaybackLane,
        reason: String,
        error: Throwable?
    ) {
        // Only the item currently shown by the current runtime may fail. A callback holding an
        // older copy returns here.
        if (
            !isSharedFolderRuntimeCurrent(renderGeneration, parentId, laneIndex, runtime) ||
            runtime.currentContent !== lane
        ) {
            return
        }

        cancelFolderAdvance(runtime)
        cancelFolderPrepareWatchdog(runtime)
        releaseCurrentFolderContent(laneIndex, runtime)
        laneContainers[laneIndex].removeAllViews()
        laneContainers[laneIndex].setBackgroundColor(Color.BLACK)
        laneCurrentlyEmpty[laneIndex] = true
        Timber.tag(TAG).e(
            "event=shared_folder_item_error generation=%s parentId=%s lane=%s source=%s cycle=%s " +
                "itemIndex=%s fileId=%s reason=%s errorType=%s action=skip-after-delay delayMs=%s",
            renderGeneration,
            parentId,
            laneIndex,
            runtime.folder.sourceKey,
            runtime.cycle,
            runtime.itemIndex,
            lane.fileId,
            reason.safeLogPart(),
            error?.safeType() ?: "none",
            SHARED_FOLDER_ERROR_DELAY_MS
        )
        // A gap between folder items can complete a state where both lanes are empty, so it is
        // checked here as well.
        logAllLanesEmptyIfNeeded(renderGeneration, parentId)

        // For example, an item that fails at time t is followed by the next item at t + 1000 ms,
        // unless clear runs first.
        val retryRunnable = Runnable {
            advanceSharedFolder(renderGeneration, parentId, laneIndex, runtime, "error-skip")
        }
        runtime.advanceRunnable = retryRunnable
        mainHandler.postDelayed(retryRunnable, SHARED_FOLDER_ERROR_DELAY_MS)
    }

    /**
     * For a folder item that is currently shown, the new release replaces runtime.currentRelease
     * and the previous one is run. For a plain lane it is stored in laneReleases.
     */
    private fun registerLaneRelease(laneIndex: Int, lane: SplitPlaybackLane, release: () -> Unit) {
        val runtime = sharedFolderRuntimes[laneIndex]
        if (runtime != null && runtime.currentContent === lane) {
            val previousRelease = runtime.currentRelease
            runtime.currentRelease = release
            runCatching { previousRelease?.invoke() }
                .onFailure { error ->
                    Timber.tag(TAG).w(
                        "event=shared_folder_release_error parentId=%s lane=%s source=%s stage=replace errorType=%s",
                        parentItemId,
                        laneIndex,
                        runtime.folder.sourceKey,
                        error.safeType()
                    )
                }
            return
        }
        // For plain lanes an earlier closure is overwritten without being invoked.
        laneReleases[laneIndex] = release
    }

    /**
     * Runs as the lane-level release of a folder lane. It stops both timers, releases the current
     * item, and removes the runtime only if it is still the one registered.
     */
    private fun releaseSharedFolderRuntime(laneIndex: Int, runtime: SharedFolderLaneRuntime) {
        cancelFolderAdvance(runtime)
        cancelFolderPrepareWatchdog(runtime)
        releaseCurrentFolderContent(laneIndex, runtime)
        if (sharedFolderRuntimes[laneIndex] === runtime) {
            sharedFolderRuntimes[laneIndex] = null
        }
    }

    private fun cancelFolderAdvance(runtime: SharedFolderLaneRuntime) {
        runtime.advanceRunnable?.let(mainHandler::removeCallbacks)
        runtime.advanceRunnable = null
    }

    internal fun cancelFolderPrepareWatchdog(runtime: SharedFolderLaneRuntime) {
        runtime.prepareTimeoutRunnable?.let(mainHandler::removeCallbacks)
        runtime.prepareTimeoutRunnable = null
    }

    /**
     * Cancels the file lookup, resets every per-item field and then runs the item's release.
     */
    private fun releaseCurrentFolderContent(laneIndex: Int, runtime: SharedFolderLaneRuntime) {
        fileResolveJobs[laneIndex]?.cancel()
        fileResolveJobs[laneIndex] = null
        val hadCurrentContent = runtime.currentContent != null || runtime.currentRelease != null
        val currentRelease = runtime.currentRelease
        runtime.currentRelease = null
        runtime.currentContent = null
        runtime.currentReady = false
        runtime.currentDurationMs = 0L
        if (hadCurrentContent) {
            // Bumping childGeneration makes callbacks holding the old instanceToken fail
            // isLaneContentCurrent. A runtime that showed nothing keeps its value.
            runtime.childGeneration += 1L
        }
        // The release runs after the reset, so any callback it triggers already sees the item as
        // stale.
        runCatching { currentRelease?.invoke() }
            .onFailure { error ->
                Timber.tag(TAG).w(
                    "event=shared_folder_release_error parentId=%s lane=%s source=%s stage=current-content " +
                        "errorType=%s",
                    parentItemId,
                    laneIndex,
                    runtime.folder.sourceKey,
                    error.safeType()
                )
            }
    }

    /**
     * Looks up the video file off the main thread and builds the player once it is found.
     */
    private fun renderVideo(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        resolveLocalFile(renderGeneration, parentId, laneIndex, lane) { file ->
            renderResolvedVideo(renderGeneration, parentId, laneIndex, lane, file)
        }
    }

    /**
     * Adds a PlayerView and an ExoPlayer that plays the file muted and looping, with audio tracks
     * turned off. In a synchronized render the first video of the lane is held paused and covered.
     */
    private fun renderResolvedVideo(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane,
        file: File
    ) {
        val laneContainer = laneContainers[laneIndex]
        val videoView = LayoutInflater.from(context)
            .inflate(R.layout.view_split_video, laneContainer, false) as PlayerView
        // With fitToScreen the frame is stretched to fill the lane. Otherwise it is letterboxed
        // inside the lane.
        videoView.resizeMode = if (lane.fitToScreen) {
            AspectRatioFrameLayout.RESIZE_MODE_FILL
        } else {
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        laneContainer.addView(videoView)

        val playerResult = runCatching {
            // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
            // initialize.
            val renderersFactory = DefaultRenderersFactory(context.applicationContext)
                .setEnableDecoderFallback(true)
            ExoPlayer.Builder(context.applicationContext)
                .setRenderersFactory(renderersFactory)
                .build()
        }
        val player = playerResult.getOrElse { error ->
            failLane(
                renderGeneration,
                parentId,
                laneIndex,
                lane,
                "video-player-create-error",
                error
            )
            return
        }
        val synchronizedStart = videoStartCoordinator != null && initialVideoPending[laneIndex]
        // Synchronized lanes stay covered and paused until the coordinator starts them together.
        val synchronizedVideoPlayer = if (synchronizedStart) {
            initialVideoPending[laneIndex] = false
            videoView.foreground = ColorDrawable(Color.BLACK)
            SynchronizedVideoPlayer(player = player, lane = lane, view = videoView).also {
                synchronizedVideoPlayers[laneIndex] = it
            }
        } else {
            null
        }

        val telemetry = SplitVideoTelemetry(renderGeneration, parentId, laneIndex)
        // Reports READY either straight to laneReady or, for a held player, to the coordinator
        // path. Errors fail the lane.
        val playerListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                telemetry.onPlaybackStateChanged(playbackState)
                if (playbackState != Player.STATE_READY) return
                if (synchronizedVideoPlayer == null) {
                    laneReady(renderGeneration, parentId, laneIndex, lane)
                } else {
                    handleSynchronizedVideoReady(renderGeneration, parentId, laneIndex, lane)
                }
            }

            // The first-frame flag is passed on to the coordinator through coordinator.onReady.
            override fun onRenderedFirstFrame() {
                if (synchronizedVideoPlayer != null) {
                    synchronizedVideoPlayer.firstFrameRendered = true
                    handleSynchronizedVideoReady(renderGeneration, parentId, laneIndex, lane)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                failLane(
                    renderGeneration,
                    parentId,
                    laneIndex,
                    lane,
                    playbackErrorReason(error),
                    error
                )
            }

            // Decoding and decoder-init failures get their own reason prefixes. Every other error
            // code becomes video-player- followed by the code name.
            private fun playbackErrorReason(error: PlaybackException): String {
                return when (error.errorCode) {
                    PlaybackException.ERROR_CODE_DECODING_FAILED ->
                        "video-decoder-error-${error.errorCodeName.safeLogPart()}"
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                        "video-decoder-init-error-${error.errorCodeName.safeLogPart()}"
                    else -> "video-player-${error.errorCodeName.safeLogPart()}"
                }
            }
        }
        player.addAnalyticsListener(telemetry)
        player.addListener(playerListener)
        videoView.player = player

        // Order of the release: free the sync slot if it still holds this player, detach the
        // listener and the view, read the decoder counters, stop, log the summary, remove
        // telemetry and release the player.
        registerLaneRelease(laneIndex, lane) {
            if (synchronizedVideoPlayers[laneIndex] === synchronizedVideoPlayer) {
                synchronizedVideoPlayers[laneIndex] = null
            }
            player.removeListener(playerListener)
            videoView.player = null
            // Read inside runCatching, so a failure only leaves the counters out of the summary.
            val decoderCounters = runCatching { player.videoDecoderCounters }.getOrNull()
            runCatching { player.stop() }
            telemetry.logReleaseSummary(decoderCounters)
            player.removeAnalyticsListener(telemetry)
            player.release()
        }

        // The player is fully configured with playWhenReady false before prepare. Only
        // unsynchronized lanes then start it. Held lanes wait for
        // applySynchronizedVideoStartDecision.
        runCatching {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build()
            player.volume = 0f
            player.repeatMode = Player.REPEAT_MODE_ONE
            player.setMediaItem(MediaItem.fromUri(file.toUri()), 0L)
            player.playWhenReady = false
            player.prepare()
            if (!synchronizedStart) {
                player.playWhenReady = true
            }
        }.onFailure { error ->
            failLane(renderGeneration, parentId, laneIndex, lane, "video-prepare-error", error)
            // Returns from renderResolvedVideo, so a failed setup skips the start log.
            return
        }
        Timber.tag(TAG).i(
            "event=video_start generation=%s parentId=%s lane=%s fileId=%s " +
                "muted=true audioTrackDisabled=true repeat=one fitToScreen=%s scaleMode=%s " +
                "synchronizedStart=%s",
            renderGeneration,
            parentId,
            laneIndex,
            lane.fileId,
            lane.fitToScreen,
            videoScaleMode(lane.fitToScreen),
            synchronizedStart
        )
    }

    /**
     * Looks up the image file off the main thread and shows it once it is found.
     */
    private fun renderImage(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        resolveLocalFile(renderGeneration, parentId, laneIndex, lane) { file ->
            renderResolvedImage(renderGeneration, parentId, laneIndex, lane, file)
        }
    }

    /**
     * Adds a full-size ImageView and loads the file with Picasso at the view's measured size.
     * Success reports ready and any error fails the lane.
     */
    private fun renderResolvedImage(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane,
        file: File
    ) {
        val laneContainer = laneContainers[laneIndex]
        val imageView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            // Image scaling follows the parent-level isContentStretched flag, not
            // lane.fitToScreen.
            scaleType = if (isContentStretched) {
                ImageView.ScaleType.FIT_XY
            } else {
                ImageView.ScaleType.FIT_CENTER
            }
        }
        laneContainer.addView(imageView)
        // Cancelling the Picasso request keeps its callback from reaching an image view that has
        // been removed.
        registerLaneRelease(laneIndex, lane) {
            Picasso.get().cancelRequest(imageView)
        }
        Timber.tag(TAG).i(
            "event=image_start generation=%s parentId=%s lane=%s fileId=%s scaleMode=%s",
            renderGeneration,
            parentId,
            laneIndex,
            lane.fileId,
            imageScaleMode()
        )

        // Posted so the view has been measured and its size can be used for decoding.
        imageView.post {
            if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return@post
            // Before layout the size can be 0, so both values are kept at 1 or more for resize.
            val width = imageView.width.coerceAtLeast(1)
            val height = imageView.height.coerceAtLeast(1)
            runCatching {
                val requestCreator = Picasso.get()
                    .load(file)
                    .noFade()
                    .resize(width, height)
                // Without centerInside, resize fills the exact view size, which matches the FIT_XY
                // stretch.
                if (!isContentStretched) {
                    requestCreator.centerInside()
                }
                requestCreator.into(
                    imageView,
                    object : Callback {
                        override fun onSuccess() {
                            laneReady(renderGeneration, parentId, laneIndex, lane)
                        }

                        override fun onError(e: Exception) {
                            failLane(
                                renderGeneration,
                                parentId,
                                laneIndex,
                                lane,
                                "image-prepare-error",
                                e
                            )
                        }
                    }
                )
            }.onFailure { error ->
                failLane(renderGeneration, parentId, laneIndex, lane, "image-prepare-error", error)
            }
        }
    }

    /**
     * Looks up the PDF file off the main thread and opens it in a PdfView once it is found.
     */
    private fun renderPdf(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        resolveLocalFile(renderGeneration, parentId, laneIndex, lane) { file ->
            renderResolvedPdf(renderGeneration, parentId, laneIndex, lane, file)
        }
    }

    /**
     * Adds a PdfView and opens the file after the view is posted. After load it registers the view
     * for gestures, optionally starts auto-scroll and reports ready.
     */
    private fun renderResolvedPdf(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane,
        file: File
    ) {
        val laneContainer = laneContainers[laneIndex]
        val pdfView = PdfView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            // Keeps at most SPLIT_PDF_CACHE_PAGE_COUNT page bitmaps cached.
            setBitmapCachePageLimit(SPLIT_PDF_CACHE_PAGE_COUNT)
        }
        laneContainer.addView(pdfView)
        // The release removes the view from the gesture targets only if it is still the registered
        // one, then releases it.
        registerLaneRelease(laneIndex, lane) {
            if (readyPdfViews[laneIndex] === pdfView) {
                readyPdfViews[laneIndex] = null
            }
            pdfView.release()
        }

        // pdfStartPage counts from 1. For example, page 1 gives index 0, and 0 or a negative value
        // is raised to 0.
        pdfView.post {
            if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return@post
            runCatching {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }.onSuccess { pfd ->
                pdfView.openPdf(
                    fileDescriptor = pfd,
                    initialPageIndex = (lane.pdfStartPage - 1).coerceAtLeast(0),
                    onLoad = {
                        if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) {
                            return@openPdf
                        }
                        readyPdfViews[laneIndex] = pdfView
                        if (lane.pdfScrollEnabled) {
                            // Auto-scroll runs only when it is enabled and the interval is
                            // positive. The seconds are turned into milliseconds, so 8 gives 8000.
                            lane.secondsToScrollPdfPage
                                ?.takeIf { it > 0 }
                                ?.let { interval -> pdfView.startAutoScroll(interval * 1000L) }
                        }
                        laneReady(renderGeneration, parentId, laneIndex, lane)
                    },
                    onError = { error ->
                        if (isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) {
                            failLane(
                                renderGeneration,
                                parentId,
                                laneIndex,
                                lane,
                                "pdf-render-error",
                                error
                            )
                        }
                    }
                )
            }.onFailure { error ->
                failLane(renderGeneration, parentId, laneIndex, lane, "pdf-open-error", error)
            }
        }
    }

    /**
     * Shows a YouTube video through YouTubePlayerView. The video is muted and loaded only once the
     * player is ready and laid out, and the lane reports ready on PLAYING.
     */
    private fun renderYouTubeVideo(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        // Without a video id found in the URL, the lane fails at once.
        val youtubeVideoId = lane.url?.extractSplitYouTubeVideoId()
        if (youtubeVideoId == null) {
            failLane(renderGeneration, parentId, laneIndex, lane, "youtube-video-id-missing")
            return
        }

        runCatching {
            val youTubePlayerView = YouTubePlayerView(context).apply {
                // Initialization happens only through the explicit initialize call below, which
                // attaches this listener.
                enableAutomaticInitialization = false
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            // Registered before the view is added and initialized, so a failure in either step
            // still has a release for failLane to run.
            registerLaneRelease(laneIndex, lane) {
                laneContainers[laneIndex].removeView(youTubePlayerView)
                youTubePlayerView.release()
            }
            laneContainers[laneIndex].addView(youTubePlayerView)

            youTubePlayerView.initialize(
                object : AbstractYouTubePlayerListener() {
                    override fun onReady(youTubePlayer: YouTubePlayer) {
                        if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) {
                            return
                        }
                        // The video is loaded only if the lane is still current, the view is shown
                        // and the parent deadline has not passed. After clear the deadline is
                        // null, the comparison is against 0 and nothing loads.
                        youTubePlayerView.doOnLayout { view ->
                            if (
                                isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane) &&
                                view.isShown &&
                                SystemClock.elapsedRealtime() <
                                (parentDeadlineElapsedRealtime ?: 0L)
                            ) {
                                youTubePlayer.mute()
                                youTubePlayer.loadVideo(youtubeVideoId, 0f)
                            }
                        }
                    }

                    override fun onStateChange(
                        youTubePlayer: YouTubePlayer,
                        state: PlayerConstants.PlayerState
                    ) {
                        // Repeated PLAYING events reach laneReady again. laneReady returns early
                        // for a folder item already marked ready, and when an existing tracker
                        // returns no timing.
                        if (state == PlayerConstants.PlayerState.PLAYING) {
                            laneReady(renderGeneration, parentId, laneIndex, lane)
                        }
                    }

                    override fun onError(
                        youTubePlayer: YouTubePlayer,
                        error: PlayerConstants.PlayerError
                    ) {
                        // Not guarded here: failLane performs the staleness check itself.
                        failLane(
                            renderGeneration,
                            parentId,
                            laneIndex,
                            lane,
                            "youtube-${error.name}"
                        )
                    }
                }
            )
        }.onFailure { error ->
            failLane(renderGeneration, parentId, laneIndex, lane, "youtube-prepare-error", error)
        }
    }

    /**
     * Loads the lane URL in a CustomWebView. The page-loaded and page-error callbacks report ready
     * or fail the lane, and a blank URL fails it at once.
     */
    private fun renderWebPage(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        val url = lane.url?.takeIf { it.isNotBlank() }
        if (url == null) {
            failLane(renderGeneration, parentId, laneIndex, lane, "url-missing")
            return
        }

        val laneContainer = laneContainers[laneIndex]
        val webView = CustomWebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            setPageListener(object : CustomWebView.PageListener {
                override fun onPageLoaded(url: String) {
                    if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) {
                        return
                    }
                    laneReady(renderGeneration, parentId, laneIndex, lane)
                }

                override fun onPageError(error: CustomWebView.PageError) {
                    if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) {
                        return
                    }
                    failLane(
                        renderGeneration = renderGeneration,
                        parentId = parentId,
                        laneIndex = laneIndex,
                        lane = lane,
                        reason = error.toLaneFailureReason()
                    )
                }
            })
        }
        laneContainer.addView(webView)
        registerLaneRelease(laneIndex, lane) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.release()
        }
        runCatching {
            // Loaded with the lane's zoom level. Any exception thrown here fails the lane.
            webView.loadSafety(url, lane.zoomLevel)
        }.onFailure { error ->
            failLane(renderGeneration, parentId, laneIndex, lane, "web-prepare-error", error)
        }
    }

    /**
     * Runs findLocalFile on ioScope, switches back to the main thread, then either hands the file
     * to onResolved or fails the lane.
     */
    private fun resolveLocalFile(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane,
        onResolved: (File) -> Unit
    ) {
        // Only one lookup per lane can be in flight.
        fileResolveJobs[laneIndex]?.cancel()
        fileResolveJobs[laneIndex] = ioScope.launch {
            val file = findLocalFile(lane)
            withContext(Dispatchers.Main.immediate) {
                // Checked after the IO work, because the parent may have been cleared, or the
                // folder item replaced, while the lookup ran.
                if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return@withContext
                if (file == null) {
                    failLane(renderGeneration, parentId, laneIndex, lane, "local-file-missing")
                } else {
                    onResolved(file)
                }
            }
        }
    }

    /**
     * Returns null when the lane has no path or no matching file is found. Otherwise it returns
     * the file only if it is a readable regular file.
     */
    private suspend fun findLocalFile(lane: SplitPlaybackLane): File? {
        val path = lane.path ?: return null
        val resolvedFile = DirectoryHelper.findFileByNameCancellable(path)?.let(::File)
        return resolvedFile?.takeIf { it.isFile && it.canRead() }
    }

    /**
     * Marks a lane's content as shown. For a folder item it also schedules the move to the next
     * item, and it logs prepare and parent latencies.
     */
    internal fun laneReady(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return

        // Only the first ready report of a folder item counts: it stops the watchdog and schedules
        // the advance. For example, a 10000 ms item stays on screen 10 s after it became ready,
        // not 10 s after it started.
        sharedFolderRuntimes[laneIndex]?.let { runtime ->
            if (runtime.currentReady) return
            cancelFolderPrepareWatchdog(runtime)
            runtime.currentReady = true
            runtime.readyItemsInCycle += 1
            Timber.tag(TAG).i(
                "event=shared_folder_item_ready generation=%s parentId=%s lane=%s source=%s " +
                    "cycle=%s itemIndex=%s fileId=%s type=%s",
                renderGeneration,
                parentId,
                laneIndex,
                runtime.folder.sourceKey,
                runtime.cycle,
                runtime.itemIndex,
                lane.fileId,
                lane.type
            )
            val advanceRunnable = Runnable {
                advanceSharedFolder(
                    renderGeneration = renderGeneration,
                    parentId = parentId,
                    laneIndex = laneIndex,
                    runtime = runtime,
                    reason = "duration-elapsed"
                )
            }
            runtime.advanceRunnable = advanceRunnable
            mainHandler.postDelayed(advanceRunnable, runtime.currentDurationMs)
        }
        laneCurrentlyEmpty[laneIndex] = false
        // Resetting this flag lets a later all-empty streak be logged again.
        allLanesEmptyLogged = false
        val tracker = timingTracker
        val timing = tracker?.markReady(laneIndex, SystemClock.elapsedRealtime())
        // When a tracker exists but returns no timing, nothing is logged.
        if (tracker != null && timing == null) return
        Timber.tag(TAG).i(
            "event=lane_ready generation=%s parentId=%s lane=%s type=%s prepareLatencyMs=%s " +
                "parentElapsedMs=%s",
            renderGeneration,
            parentId,
            laneIndex,
            lane.type,
            timing?.prepareLatencyMs,
            timing?.parentElapsedMs
        )
        // The parent logs are written only when the tracker marks this report as the first ready,
        // or as the moment both lanes are ready.
        if (timing?.isFirstReady == true) {
            Timber.tag(TAG).i(
                "event=parent_first_ready generation=%s parentId=%s lane=%s latencyMs=%s",
                renderGeneration,
                parentId,
                laneIndex,
                timing.parentElapsedMs
            )
        }
        if (timing?.areBothReady == true) {
            Timber.tag(TAG).i(
                "event=parent_both_ready generation=%s parentId=%s latencyMs=%s",
                renderGeneration,
                parentId,
                timing.parentElapsedMs
            )
        }
    }

    /**
     * Called on READY and on the first rendered frame of a held player. Once the player is READY,
     * it asks the coordinator whether lanes can start.
     */
    internal fun handleSynchronizedVideoReady(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ) {
        if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
        val coordinator = videoStartCoordinator ?: return
        val synchronizedPlayer = synchronizedVideoPlayers[laneIndex] ?: return
        // Calls for other content in this lane, or for a player that has already started, are
        // ignored.
        if (synchronizedPlayer.lane !== lane || synchronizedPlayer.started) return
        // Before this lane's vote, the coordinator learns which other held players are no longer
        // READY.
        refreshSynchronizedVideoReadiness()
        if (synchronizedPlayer.player.playbackState != Player.STATE_READY) return

        val decision = coordinator.onReady(
            laneIndex,
            synchronizedPlayer.firstFrameRendered
        )
        // A null decision means keep waiting. The timeout is armed once, while the coordinator is
        // waiting.
        if (decision == null) {
            if (coordinator.isWaiting && videoStartTimeoutRunnable == null) {
                scheduleVideoStartTimeout(renderGeneration, parentId, laneIndex)
            }
            return
        }
        // A decision was reached, so the timeout is cancelled unless the coordinator is still
        // waiting on other lanes.
        if (!coordinator.isWaiting) cancelVideoStartTimeout()
        applySynchronizedVideoStartDecision(renderGeneration, parentId, decision)
    }

    /**
     * Arms the fallback that forces a start decision. The wait is VIDEO_START_TIMEOUT_MS, but
     * always leaves VIDEO_START_MIN_PLAYBACK_WINDOW_MS before the deadline. For example, 20000 ms
     * remaining gives 5000; 3000 ms remaining gives min(5000, 2750) = 2750; 200 ms remaining, or
     * no deadline, gives 0, which fires at once.
     */
    private fun scheduleVideoStartTimeout(
        renderGeneration: Long,
        parentId: String,
        readyLaneIndex: Int
    ) {
        cancelVideoStartTimeout()
        val remainingDurationMs = parentDeadlineElapsedRealtime
            ?.let { deadline -> deadline - SystemClock.elapsedRealtime() }
            ?.coerceAtLeast(0L)
            ?: 0L
        // Leave a minimal playback window before the parent deadline.
        val timeoutMs = minOf(
            VIDEO_START_TIMEOUT_MS,
            (remainingDurationMs - VIDEO_START_MIN_PLAYBACK_WINDOW_MS).coerceAtLeast(0L)
        )
        Timber.tag(TAG).i(
            "event=video_sync_armed generation=%s parentId=%s readyLane=%s timeoutMs=%s lanes=%s",
            renderGeneration,
            parentId,
            readyLaneIndex,
            timeoutMs,
            laneContainers.indices.toList()
        )
        val runnable = Runnable {
            // Cleared first so a later wait can arm a fresh timeout. onTimeout may return null, in
            // which case nothing starts.
            videoStartTimeoutRunnable = null
            if (!isCurrent(renderGeneration, parentId)) return@Runnable
            refreshSynchronizedVideoReadiness()
            videoStartCoordinator?.onTimeout()?.let { decision ->
                applySynchronizedVideoStartDecision(renderGeneration, parentId, decision)
            }
        }
        videoStartTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, timeoutMs)
    }

    private fun cancelVideoStartTimeout() {
        videoStartTimeoutRunnable?.let(mainHandler::removeCallbacks)
        videoStartTimeoutRunnable = null
    }

    /**
     * Reports every held, unstarted player whose state is not READY to the coordinator as not
     * ready.
     */
    private fun refreshSynchronizedVideoReadiness() {
        synchronizedVideoPlayers.forEachIndexed { laneIndex, synchronizedPlayer ->
            if (
                synchronizedPlayer != null &&
                !synchronizedPlayer.started &&
                synchronizedPlayer.player.playbackState != Player.STATE_READY
            ) {
                videoStartCoordinator?.onNotReady(laneIndex)
            }
        }
    }

    /**
     * Logs why the start happened, starts each listed lane that is still current, removes the
     * black covers and then reports those lanes ready.
     */
    private fun applySynchronizedVideoStartDecision(
        renderGeneration: Long,
        parentId: String,
        decision: SplitVideoStartDecision
    ) {
        if (!isCurrent(renderGeneration, parentId)) return
        when (decision.reason) {
            SplitVideoStartReason.Timeout -> Timber.tag(TAG).w(
                "event=video_sync_timeout generation=%s parentId=%s candidateLanes=%s action=%s",
                renderGeneration,
                parentId,
                decision.laneIndices.sorted(),
                if (decision.laneIndices.isEmpty()) "wait-late-ready" else "start-ready"
            )

            SplitVideoStartReason.PeerFailed -> Timber.tag(TAG).w(
                "event=video_sync_degraded generation=%s parentId=%s reason=peer-failed " +
                    "candidateLanes=%s action=%s",
                renderGeneration,
                parentId,
                decision.laneIndices.sorted(),
                if (decision.laneIndices.isEmpty()) "wait-ready" else "start-ready"
            )

            SplitVideoStartReason.BothReady -> Unit
        }
        // Sorted so lane 0 starts before lane 1. started is set before playWhenReady, so READY
        // callbacks fired while starting are ignored by handleSynchronizedVideoReady.
        val startedLaneIndices = decision.laneIndices
            .sorted()
            .mapNotNull { laneIndex ->
                val synchronizedPlayer = synchronizedVideoPlayers.getOrNull(laneIndex)
                    ?: return@mapNotNull null
                if (
                    !isLaneContentCurrent(
                        renderGeneration,
                        parentId,
                        laneIndex,
                        synchronizedPlayer.lane
                    )
                ) {
                    return@mapNotNull null
                }
                runCatching {
                    synchronizedPlayer.started = true
                    synchronizedPlayer.player.playWhenReady = true
                }.onFailure { error ->
                    failLane(
                        renderGeneration,
                        parentId,
                        laneIndex,
                        synchronizedPlayer.lane,
                        "video-sync-start-error",
                        error
                    )
                }.isSuccess.let { started ->
                    if (started) laneIndex else null
                }
            }
        // The covers are removed only after every listed player has started, so the lanes appear
        // together, and laneReady runs afterwards.
        startedLaneIndices.forEach { laneIndex ->
            synchronizedVideoPlayers[laneIndex]?.view?.foreground = null
        }
        startedLaneIndices.forEach { laneIndex ->
            synchronizedVideoPlayers[laneIndex]?.let { synchronizedPlayer ->
                laneReady(renderGeneration, parentId, laneIndex, synchronizedPlayer.lane)
            }
        }
        if (startedLaneIndices.isNotEmpty()) {
            Timber.tag(TAG).i(
                "event=video_sync_start generation=%s parentId=%s reason=%s lanes=%s",
                renderGeneration,
                parentId,
                decision.reason.name,
                startedLaneIndices
            )
        }
    }

    /**
     * Handles the failure of a lane's current content. A folder item is skipped to the next one,
     * while a plain lane is marked failed, released and left black. In either case the video-start
     * coordinator is told, so the other video can start alone.
     */
    internal fun failLane(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane,
        reason: String,
        error: Throwable? = null
    ) {
        // Stale callbacks and lanes that have already failed return here, so each content fails at
        // most once.
        if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
        refreshSynchronizedVideoReadiness()
        val synchronizedVideoPlayer = synchronizedVideoPlayers[laneIndex]
        // The lane counts as a sync participant while its first video is still pending, or when
        // the failing content is its held player. onFailed may return a decision for the other
        // lane.
        val synchronizedDecision =
            if (initialVideoPending[laneIndex] || synchronizedVideoPlayer?.lane === lane) {
                initialVideoPending[laneIndex] = false
                videoStartCoordinator?.onFailed(laneIndex)
            } else {
                null
            }
        // Once the coordinator has stopped waiting, the pending timeout is no longer needed.
        if (videoStartCoordinator?.isWaiting == false) cancelVideoStartTimeout()

        val sharedFolderRuntime = sharedFolderRuntimes[laneIndex]
        // A folder lane never sets laneFailed. It skips to the next item, and the coordinator
        // decision is still applied afterwards.
        if (sharedFolderRuntime != null) {
            failSharedFolderItem(
                renderGeneration,
                parentId,
                laneIndex,
                sharedFolderRuntime,
                lane,
                reason,
                error
            )
            synchronizedDecision?.let { decision ->
                applySynchronizedVideoStartDecision(renderGeneration, parentId, decision)
            }
            return
        }
        val tracker = timingTracker
        val timing = tracker?.markError(laneIndex, SystemClock.elapsedRealtime())
        // laneFailed is set before the release runs, so callbacks fired by the release are
        // ignored.
        laneFailed[laneIndex] = true
        laneCurrentlyEmpty[laneIndex] = true
        runCatching { laneReleases[laneIndex]?.invoke() }
        laneReleases[laneIndex] = null
        laneContainers[laneIndex].removeAllViews()
        laneContainers[laneIndex].setBackgroundColor(Color.BLACK)
        if (error == null) {
            Timber.tag(TAG).e(
                "event=lane_error generation=%s parentId=%s lane=%s reason=%s type=%s source=%s " +
                    "prepareLatencyMs=%s parentElapsedMs=%s",
                renderGeneration,
                parentId,
                laneIndex,
                reason.safeLogPart(),
                lane.type,
                lane.safeSource(),
                timing?.prepareLatencyMs,
                timing?.parentElapsedMs
            )
        } else {
            Timber.tag(TAG).e(
                "event=lane_error generation=%s parentId=%s lane=%s reason=%s type=%s source=%s " +
                    "prepareLatencyMs=%s parentElapsedMs=%s errorType=%s",
                renderGeneration,
                parentId,
                laneIndex,
                reason.safeLogPart(),
                lane.type,
                lane.safeSource(),
                timing?.prepareLatencyMs,
                timing?.parentElapsedMs,
                error.safeType()
            )
        }
        // The decision is applied after this lane is cleared, so the other lane can start on its
        // own.
        synchronizedDecision?.let { decision ->
            applySynchronizedVideoStartDecision(renderGeneration, parentId, decision)
        }
        // With two plain lanes this logs at most once per render, since a failed lane cannot fail
        // again.
        if (laneFailed.all { it }) {
            Timber.tag(TAG).e(
                "event=parent_all_lanes_failed generation=%s parentId=%s action=wait-parent-duration",
                renderGeneration,
                parentId
            )
        }
        logAllLanesEmptyIfNeeded(renderGeneration, parentId)
    }

    /**
     * Writes one error log per streak in which every lane is empty. laneReady resets
     * allLanesEmptyLogged so a new streak logs again.
     */
    private fun logAllLanesEmptyIfNeeded(renderGeneration: Long, parentId: String) {
        if (!laneCurrentlyEmpty.all { it } || allLanesEmptyLogged) return
        allLanesEmptyLogged = true
        Timber.tag(TAG).e(
            "event=parent_all_lanes_empty generation=%s parentId=%s action=wait-parent-duration",
            renderGeneration,
            parentId
        )
    }

    /**
     * A callback is current only if no clear has happened since it was created and the same parent
     * is still shown.
     */
    private fun isCurrent(renderGeneration: Long, parentId: String): Boolean {
        return generation == renderGeneration && parentItemId == parentId
    }

    // For shared folder lanes the callback must also belong to the folder item currently shown.
    internal fun isLaneContentCurrent(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        lane: SplitPlaybackLane
    ): Boolean {
        if (!isCurrent(renderGeneration, parentId) || laneFailed[laneIndex]) return false
        val runtime = sharedFolderRuntimes[laneIndex] ?: return true
        // Both the identity and the token must match: the lane must be the exact copy
        // advanceSharedFolder made, and no release may have bumped childGeneration since.
        return runtime.currentContent === lane &&
            runtime.childGeneration == lane.instanceToken
    }

    /**
     * True only while the render is current, the lane has not failed, and this runtime is still
     * registered for the lane.
     */
    private fun isSharedFolderRuntimeCurrent(
        renderGeneration: Long,
        parentId: String,
        laneIndex: Int,
        runtime: SharedFolderLaneRuntime
    ): Boolean {
        return isCurrent(renderGeneration, parentId) &&
            !laneFailed[laneIndex] &&
            sharedFolderRuntimes[laneIndex] === runtime
    }

    /**
     * True only for exactly two lanes whose opening content is a local video. A folder lane is
     * judged by its first item; for example, a folder starting with an image turns synchronization
     * off for both lanes.
     */
    private fun SplitPlayback.requiresSynchronizedVideoStart(): Boolean {
        if (lanes.size != LANE_COUNT) return false
        return lanes.all { lane ->
            val content = lane.sharedFolder?.items?.firstOrNull()?.content ?: lane
            content.type == PlaybackItemType.ExVideo
        }
    }

    /**
     * Describes the source for logs without the full URL: the folder key, the file id, the URL
     * host only, or none.
     */
    private fun SplitPlaybackLane.safeSource(): String {
        sharedFolder?.let { return it.sourceKey }
        if (!fileId.isNullOrBlank()) return "file:$fileId"
        if (url.isNullOrBlank()) return "none"
        val host = runCatching { Uri.parse(url).host }.getOrNull()
        return "url:${host ?: "unknown-host"}"
    }

    /**
     * Line breaks become spaces so a value cannot split a log line, the result is capped at 120
     * characters, and null becomes unknown.
     */
    private fun String?.safeLogPart(): String {
        return this?.replace('\n', ' ')?.replace('\r', ' ')?.take(120) ?: "unknown"
    }

    private fun Throwable.safeType(): String {
        return this::class.java.simpleName.safeLogPart()
    }

    /**
     * Builds web-, the kind's log value, -code- and the code, adding the scrubbed description only
     * when it is not blank. For example, code 404 with no description gives web-KIND-code-404,
     * with KIND being the kind's logValue.
     */
    private fun CustomWebView.PageError.toLaneFailureReason(): String {
        return buildString {
            append("web-")
            append(kind.logValue)
            append("-code-")
            append(code ?: "unknown")
            description?.takeIf { it.isNotBlank() }?.let { description ->
                append("-description-")
                append(description.safeWebErrorDescription())
            }
        }
    }

    // Strips secrets, URLs, hosts and long tokens before the description ends up in a log reason.
    private fun String.safeWebErrorDescription(): String {
        // Order matters: secrets keep their key name, whole URLs go before hosts, and the bracket
        // markers are then turned into dashes by the unsafe-character pass. For example,
        // token=abc123 becomes token-[redacted], then token--redacted-, then token-redacted- and,
        // after trimming, token-redacted. The result is capped at 80 characters, and a blank
        // result becomes unknown.
        return WEB_ERROR_SECRET_PATTERN.replace(this, "$1-[redacted]")
            .replace(WEB_ERROR_URL_PATTERN, "[url]")
            .replace(WEB_ERROR_HOST_PATTERN, "[host]")
            .replace(WEB_ERROR_TOKEN_PATTERN, "[redacted]")
            .replace(WEB_ERROR_UNSAFE_CHARACTERS, "-")
            .replace(WEB_ERROR_REPEATED_SEPARATOR, "-")
            .trim('-')
            .take(WEB_ERROR_DESCRIPTION_MAX_LENGTH)
            .ifBlank { "unknown" }
    }

    private fun imageScaleMode(): String {
        return if (isContentStretched) "stretch" else "fit"
    }

    private fun videoScaleMode(fitToScreen: Boolean): String {
        return if (fitToScreen) "fill" else "fit"
    }

    /**
     * The defaults describe a border that is not drawn: no applied size, color none and no
     * thickness.
     */
    private data class BorderRenderDiagnostics(
        val enabled: Boolean,
        val state: String,
        val rawSize: Int?,
        val appliedSize: Int? = null,
        val colorForLog: String = "none",
        val thicknessPx: Int? = null
    )

    private enum class PdfGestureDirection(val logValue: String) {
        NEXT("next"),
        PREVIOUS("previous")
    }

    /**
     * Mutable per-lane state of a folder lane, changed only on the main thread. itemIndex is -1
     * until the first advance. The code always compares instances by identity, never by data-class
     * equality.
     */
    internal data class SharedFolderLaneRuntime(
        val folder: SplitSharedFolder,
        var itemIndex: Int = -1,
        var cycle: Int = 0,
        var readyItemsInCycle: Int = 0,
        var currentContent: SplitPlaybackLane? = null,
        var currentReady: Boolean = false,
        var currentDurationMs: Long = 0L,
        var childGeneration: Long = 0L,
        var currentRelease: (() -> Unit)? = null,
        var advanceRunnable: Runnable? = null,
        var prepareTimeoutRunnable: Runnable? = null
    )

    /**
     * A video player held back for the synchronized start. started marks that playWhenReady has
     * been set, and firstFrameRendered is passed to the coordinator.
     */
    internal data class SynchronizedVideoPlayer(
        val player: ExoPlayer,
        val lane: SplitPlaybackLane,
        val view: PlayerView,
        var firstFrameRendered: Boolean = false,
        var started: Boolean = false
    )

    private companion object {
        const val TAG = "SplitPlayback"
        const val LANE_COUNT = 2
        const val SPLIT_PDF_CACHE_PAGE_COUNT = 2
        const val MAX_BORDER_SIZE = 10
        /**
         * Pause between a failed folder item and the attempt to show the next one.
         */
        const val SHARED_FOLDER_ERROR_DELAY_MS = 1_000L
        /**
         * Lower and upper bounds for a folder item's prepare watchdog, applied to the item's
         * duration.
         */
        const val SHARED_FOLDER_MIN_PREPARE_TIMEOUT_MS = 5_000L
        const val SHARED_FOLDER_MAX_PREPARE_TIMEOUT_MS = 15_000L
        /**
         * Longest wait for the other lane before the coordinator's timeout decision is asked for.
         */
        const val VIDEO_START_TIMEOUT_MS = 5_000L
        const val VIDEO_START_MIN_PLAYBACK_WINDOW_MS = 250L
        const val WEB_ERROR_DESCRIPTION_MAX_LENGTH = 80
        /**
         * Matches a secret-like key followed by : or = and its value. The key is kept through $1
         * while the value is redacted.
         */
        val WEB_ERROR_SECRET_PATTERN =
            Regex(
                "(?i)\\b(token|auth|authorization|key|password|secret|signature|sig)\\s*[:=]\\s*\\S+"
            )
        val WEB_ERROR_URL_PATTERN = Regex("(?i)\\b(?:https?|file)://\\S+")
        val WEB_ERROR_HOST_PATTERN =
            Regex("(?i)\\b(?:[a-z0-9-]+\\.)+[a-z]{2,}(?::\\d+)?(?:/\\S*)?")
        /**
         * Runs of 24 or more letters, digits, underscores or dashes are treated as tokens and
         * redacted.
         */
        val WEB_ERROR_TOKEN_PATTERN = Regex("\\b[A-Za-z0-9_-]{24,}\\b")
        /**
         * Anything other than letters, digits, dot, underscore, colon or dash is collapsed into a
         * single dash.
         */
        val WEB_ERROR_UNSAFE_CHARACTERS = Regex("[^\\p{L}\\p{N}._:-]+")
        val WEB_ERROR_REPEATED_SEPARATOR = Regex("-{2,}")
    }
}
