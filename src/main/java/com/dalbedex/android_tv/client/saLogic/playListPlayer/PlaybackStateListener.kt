/*
 * Reacts to YouTube player state changes for the playlist: every state is logged, an ENDED state
 * runs the one-time playlist check and advances to the next item, and PLAYING fades out the
 * transition overlay unless the transition is Cut. It reads the player's position, active playlist
 * and transition settings, and ignores all other states.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

import timber.log.Timber

class PlaybackStateListener(
    private val player: PlaylistPlayer,
) : AbstractYouTubePlayerListener() {
    override fun onStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState,
    ) {
        super.onStateChange(youTubePlayer, state)
        Timber.tag("PlaylistPlayer").i("state = $state")
        when (state) {
            // Weiter zum nächsten Video, bei Ende vorheriges Ende aufräumen
            PlayerConstants.PlayerState.ENDED -> {
                // True only when the current index equals lastIndex; for an empty playlist
                // lastIndex is -1, so this is false.
                val isLast = player.currentPosition == player.getActivePlaylist().lastIndex
                // The check runs before goToNext so it still sees the finished item's position.
                player.checkAndResetOneTimePlaylist(isLast)
                player.goToNext()
            }
            // Einblenden-Animation abschließen, sobald Abspielen startet
            PlayerConstants.PlayerState.PLAYING -> {
                // With Cut there is no fade, so the overlay is left untouched.
                if (player.transition != TransitionEffect.Cut) {
                    player.transitionView
                        ?.animate()
                        ?.alpha(player.ALPHA_HIDDEN)
                        ?.setDuration(player.FADE_DURATION_MS)
                        ?.start()
                }
            }
            else -> {}
        }
    }
}
