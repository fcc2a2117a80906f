/*
 * Turns Picasso's success or failure for one lane's image into renderer calls, each gated by
 * isLaneContentCurrent on the captured generation, parent id, lane index and lane.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaybackLane
import com.squareup.picasso.Callback

/** Binds Picasso callbacks to one lane generation so stale failures cannot affect a reused lane. */
internal class ImageLoadCallback(
    private val renderer: SplitPlaybackRenderer,
    private val renderGeneration: Long,
    private val parentId: String,
    private val laneIndex: Int,
    private val lane: SplitPlaybackLane
) : Callback {
    override fun onSuccess() {
        if (!renderer.isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
        renderer.laneReady(renderGeneration, parentId, laneIndex, lane)
    }

    override fun onError(error: Exception) {
        if (!renderer.isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
        // The failure reason is the fixed tag image-load-error, with Picasso's exception passed
        // along to the renderer.
        renderer.failLane(renderGeneration, parentId, laneIndex, lane, "image-load-error", error)
    }
}
