/*
 * Allows playlist playback to be reconciled only when the start is not delayed and the source is
 * not ManualStopped. The status must also be Playing, or Uploading right after Playing.
 */
@file:JvmName("PlaylistPlaybackSnapshotKt")

package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus

fun canReconcilePlaylistPlayback(
    status: ScreenContentStatus,
    previousStatus: ScreenContentStatus,
    source: PlaybackSource,
    delayedStart: Boolean
): Boolean {
    if (delayedStart || source == PlaybackSource.ManualStopped) return false
    return status == ScreenContentStatus.Playing ||
        (status == ScreenContentStatus.Uploading &&
            previousStatus == ScreenContentStatus.Playing)
}
