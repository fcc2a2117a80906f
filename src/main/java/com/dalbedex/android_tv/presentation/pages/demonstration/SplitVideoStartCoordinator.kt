package com.dalbedex.android_tv.presentation.pages.demonstration

/**
 * Tracks which simultaneous lanes must prepare before synchronized videos start.
 *
 * A prepared healthy lane may wait at its first frame, but it may not play until every relevant
 * lane is Ready or Failed, or the wait times out.
 */
internal class SplitVideoStartCoordinator(
    participantLanes: Set<Int>
) {
    private enum class LaneState { Pending, Ready, Started, Failed }

    private val laneStates = participantLanes.associateWith { LaneState.Pending }.toMutableMap()
    private val firstFrameLanes = mutableSetOf<Int>()
    private var barrierReason: SplitVideoStartReason? = null
    private var released = false

    /** True while eligible lanes still wait for the shared play signal. */
    @get:Synchronized
    val isWaiting: Boolean
        get() = !released && barrierReason == null

    /** Reports that a lane reached ExoPlayer's Ready state. */
    @Synchronized
    fun onReady(
        laneIndex: Int,
        firstFrameRendered: Boolean = true
    ): SplitVideoStartDecision? {
        // Lanes outside the participant set look up as null, which fails the check, so they are
        // ignored.
        if (released || laneStates[laneIndex] !in setOf(LaneState.Pending, LaneState.Ready)) return null
        laneStates[laneIndex] = LaneState.Ready
        // The default of true lets callers without first-frame tracking count a ready lane as
        // showing a frame.
        if (firstFrameRendered) firstFrameLanes += laneIndex
        // Once a barrier reason exists, a late Ready lane starts at once instead of waiting for
        // its peers.
        return barrierReason?.let(::startReadyLanes) ?: run {
            val allReady = laneStates.values.all { it == LaneState.Ready }
            // Every participant must have rendered a first frame as well as being Ready, so no
            // lane starts on a blank surface.
            val firstFramesReady = firstFrameLanes.containsAll(laneStates.keys)
            if (allReady && firstFramesReady) {
                barrierReason = SplitVideoStartReason.BothReady
                startReadyLanes(SplitVideoStartReason.BothReady)
            } else null
        }
    }

    /** Revokes readiness when ExoPlayer leaves the Ready state. */
    @Synchronized
    fun onNotReady(laneIndex: Int) {
        // Started and Failed lanes never fall back to Pending.
        if (!released && laneStates[laneIndex] == LaneState.Ready) {
            laneStates[laneIndex] = LaneState.Pending
        }
    }

    /** Treats a failed eligible lane as a terminal and prevents permanent waiting. */
    @Synchronized
    fun onFailed(laneIndex: Int): SplitVideoStartDecision? {
        if (released || laneStates[laneIndex] !in setOf(LaneState.Pending, LaneState.Ready)) return null
        laneStates[laneIndex] = LaneState.Failed
        // An earlier reason such as BothReady or Timeout is kept; only the first failure sets
        // PeerFailed.
        if (barrierReason == null) {
            barrierReason = SplitVideoStartReason.PeerFailed
        }
        // Ready peers start now, because a failed lane can never complete the barrier.
        return startReadyLanes(requireNotNull(barrierReason))
    }

    /** Starts any prepared lanes whose remaining peers did not become terminal before timeout. */
    @Synchronized
    fun onTimeout(): SplitVideoStartDecision? {
        // A timeout after the barrier has already resolved does nothing.
        if (released || barrierReason != null) return null
        barrierReason = SplitVideoStartReason.Timeout
        return startReadyLanes(SplitVideoStartReason.Timeout)
    }

    /** Stops any later event, such as a scheduled timeout, from starting lanes. */
    @Synchronized
    fun release() {
        released = true
    }

    private fun startReadyLanes(reason: SplitVideoStartReason): SplitVideoStartDecision {
        // Only Ready lanes start; Pending lanes keep waiting and can start later through onReady.
        val lanesToStart = laneStates.filterValues { it == LaneState.Ready }.keys.toSet()
        // Marking lanes Started makes each lane appear in at most one decision.
        lanesToStart.forEach { laneStates[it] = LaneState.Started }
        return SplitVideoStartDecision(
            laneIndices = lanesToStart,
            reason = reason
        )
    }
}
