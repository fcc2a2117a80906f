/*
 * Pairs one playback lane with its duration in milliseconds.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

data class SplitSharedFolderItem(
    val content: SplitPlaybackLane,
    val durationMs: Long,
)
