package com.dalbedex.android_tv.presentation.pages.demonstration

import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.flow.SharedFlow

/**
 * The playback page's video player (ExoPlayerController): plays one item or a whole list and
 * reports what happens as PlayerEvents.
 */
interface PlayerController {
    val events: SharedFlow<PlayerEvent>

    fun initialize(owner: LifecycleOwner, playerView: PlayerView)

    fun playMediaItem(mediaItem: MediaItem, isCutTransition: Boolean)

    /** repeatMode takes a Player.REPEAT_MODE_* value; the all-video list loops by default. */
    fun playMediaItems(mediaItems: List<MediaItem>, repeatMode: Int = Player.REPEAT_MODE_ALL)

    fun seekNext()

    fun seekPrevious()

    fun play()

    fun pause()

    fun stop()

    fun release()

    fun setKeepContentOnPlayerReset(keep: Boolean)
}
