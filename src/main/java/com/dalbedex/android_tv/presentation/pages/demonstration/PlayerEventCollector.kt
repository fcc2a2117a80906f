/*
 * Reacts to player controller events, but only while the current playback state is not Split. On
 * Ready it sizes the player view, fades or cuts away the transition overlay, and starts playback.
 * Ended events, and errors outside only-video mode, hand control back to the view model to
 * advance. The isOnlyVideo flag, set by PlaybackStateCollector, decides whether a transition saves
 * the title and refreshes RSS, and whether an error reloads the same playlist.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class PlayerEventCollector(
    private val owner: DemonstrationFragment
) : FlowCollector<PlayerEvent> {

    override suspend fun emit(value: PlayerEvent) {
        Timber.tag("DemonstrationFragment").d("Collected player event = $value")

        // The check reads the current state rather than anything in the event, so an event that
        // arrives after a switch to Split is dropped as well.
        if (owner.viewModel.playbackState.value is PlaybackState.Split) {
            Timber.tag("SplitPlayback").i(
                "event=legacy_player_event_ignored type=%s reason=split-active",
                value::class.java.simpleName
            )
            return
        }

        when (value) {
            is PlayerEvent.MediaItemTransition -> {
                owner.updateVideoResizeMode(value.fitToScreen)
                if (owner.isOnlyVideo) {
                    // The media id serves as the title id both for saving the playing title and
                    // for updating RSS state.
                    val titleId = value.mediaId
                    owner.viewModel.savePlayingItemTitleById(titleId)
                    owner.viewModel.updateRssState(titleId)
                }
            }

            is PlayerEvent.Ready -> {
                owner.updateVideoResizeMode(value.fitToScreen)

                // With fitToVideoSize the view takes the reported video size, falling back to
                // WRAP_CONTENT for each null dimension. Otherwise it fills its parent.
                when (owner.viewModel.fitToVideoSize) {
                    true -> owner.binding.player.updateLayoutParams {
                        height = value.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
                        width = value.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
                    }

                    false -> owner.binding.player.updateLayoutParams {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }

                // For a fade, the overlay's alpha goes to 0 over 500 ms, and hiding the other
                // views and starting playback are handed to the animator listener. A Cut does both
                // at once.
                if (owner.viewModel.transitionState.value != TransitionEffect.Cut) {
                    owner.binding.transitionView.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(
                            owner.createAnimatorListenerAdapter(
                                {
                                    owner.hideAllViewsExcept(owner.binding.player)
                                },
                                {
                                    owner.playerController.play()
                                }
                            )
                        )
                } else {
                    owner.hideAllViewsExcept(owner.binding.player)
                    owner.playerController.play()
                }
            }

            is PlayerEvent.Ended -> {
                owner.viewModel.playNext()
            }

            is PlayerEvent.Error -> {
                owner.showErrorMessage(value.message)
                // In only-video mode, the items of the current OnlyVideo state are loaded again
                // without the repeat-mode argument. If the state has already changed, nothing is
                // reloaded.
                if (owner.isOnlyVideo) {
                    val state = owner.viewModel.playbackState.value
                    if (state is PlaybackState.OnlyVideo) {
                        owner.playerController.playMediaItems(state.mediaItems)
                    }
                } else {
                    owner.viewModel.goToNextAfterError()
                }
            }
        }
    }
}
