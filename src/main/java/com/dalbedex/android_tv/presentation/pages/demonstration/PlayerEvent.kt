/*
 * Sealed set of playback events: ready with optional video size and duration, end of playback, a
 * media item change, and an error message.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

sealed class PlayerEvent {
    data class Ready(
        val width: Int?,
        val height: Int?,
        val duration: Long?,
        val fitToScreen: Boolean = false
    ) : PlayerEvent()

    /**
     * Ended carries no data, so one shared object stands for every end-of-playback event.
     */
    object Ended : PlayerEvent()

    data class MediaItemTransition(
        val mediaId: String?,
        val fitToScreen: Boolean = false
    ) : PlayerEvent()

    data class Error(val message: String) : PlayerEvent()
}
