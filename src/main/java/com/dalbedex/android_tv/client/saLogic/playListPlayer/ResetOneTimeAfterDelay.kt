/*
 * Passes the last-item flag to checkAndResetOneTimePlaylist; ShowImageCallback hands it to
 * goToNextAfterDelay.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

class ResetOneTimeAfterDelay(
    private val player: PlaylistPlayer
) : () -> Unit {
    override fun invoke() {
        val isLast = player.currentPosition == player.getActivePlaylist().lastIndex
        player.checkAndResetOneTimePlaylist(isLast)
    }
}
