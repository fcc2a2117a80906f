package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaybackLane
import java.io.File

/**
 * Confirms that an asynchronous local File/Folder resolution still matches the active generation
 * before exposing the resolved file or reporting that it was not found.
 */
internal fun SplitPlaybackRenderer.completeLocalFileResolve(
    renderGeneration: Long,
    parentId: String,
    laneIndex: Int,
    lane: SplitPlaybackLane,
    file: File?,
    onResolved: (File) -> Unit
) {
    // A resolution that finishes after its generation was replaced does nothing, and the current
    // job slot is left alone.
    if (!isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
    // The slot is cleared only after the generation check, so a stale completion never clears a
    // newer job.
    fileResolveJobs.set(laneIndex, null)
    if (file == null) {
        // A null file means the lookup found nothing, so the lane fails instead of waiting
        // forever.
        failLane(renderGeneration, parentId, laneIndex, lane, "file-not-found")
    } else {
        onResolved(file)
    }
}
