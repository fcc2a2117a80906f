package com.dalbedex.android_tv.client.saLogic.playListPlayer

import kotlinx.coroutines.delay

/**
 * Wartet [duration] Millisekunden, führt dann [onEnd] aus
 * und gibt am Ende die Steuerung ans PlaylistPlayer zurück,
 * indem es [goToNext] aufruft.
 */
suspend fun PlaylistPlayer.delayThenGoToNext(
    duration: Long,
    onEnd: () -> Unit
) {
    // Delay is cancellable, so cancelling the scope skips both onEnd and goToNext.
    delay(duration)        // Blockiert nur diese Coroutine
    onEnd()                // Cleanup-Funktion (z.B. checkAndResetOneTimePlaylist)
    // Runs only after onEnd, so cleanup sees the position before advancing.
    goToNext()             // Zurück an den Player
}
