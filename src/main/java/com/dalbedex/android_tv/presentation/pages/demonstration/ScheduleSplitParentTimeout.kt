/*
 * Waits until a split item's deadline on the elapsed-realtime clock, then advances playback with
 * playNext only if that same split parent and deadline are still current; otherwise it logs a
 * stale timeout and does nothing.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.os.SystemClock

import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItem
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItemType

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import timber.log.Timber

internal suspend fun CoroutineScope.scheduleSplitParentTimeout(deadlineElapsedRealtime: Long, model: DemonstrationViewModel, item: PlaybackItem, duration: Long) {
    // For example, a deadline of 10000 with the clock at 9400 gives a 600 ms wait, and a deadline
    // already passed clamps to 0 so the check runs at once.
    val delayMillis = (deadlineElapsedRealtime - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    delay(delayMillis.toDuration(DurationUnit.MILLISECONDS))
    // The safe cast yields null when playback is not split, which makes the check below fail.
    val currentState = model._playbackState.value as? PlaybackState.Split
    val currentItem = model._playlist.value.getOrNull(model.currentPosition)
    // Only advance if the same split parent with the same deadline is still playing.
    if (
        currentState?.parentItemId != item.id ||
        currentState.deadlineElapsedRealtime != deadlineElapsedRealtime ||
        currentItem?.id != item.id ||
        currentItem.type != PlaybackItemType.Split
    ) {
        Timber.tag("SplitPlayback").w(
            "event=parent_timeout_stale expectedParentId=%s currentParentId=%s expectedDeadline=%s activeDeadline=%s",
            item.id,
            currentItem?.id,
            deadlineElapsedRealtime,
            currentState?.deadlineElapsedRealtime
        )
        return
    }
    Timber.tag("SplitPlayback").i(
        "event=parent_timeout parentId=%s position=%s durationMs=%s action=next-parent",
        item.id,
        model.currentPosition,
        duration
    )
    model.playNext()
}
