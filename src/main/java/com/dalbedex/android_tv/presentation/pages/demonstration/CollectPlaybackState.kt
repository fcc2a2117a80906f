/*
 * Feeds each view-model playback state to a PlaybackStateCollector for this fragment.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

suspend fun DemonstrationFragment.collectPlaybackState() {
    viewModel.playbackState.collect(PlaybackStateCollector(this))
}
