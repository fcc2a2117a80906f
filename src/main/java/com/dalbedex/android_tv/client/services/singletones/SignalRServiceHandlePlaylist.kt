/*
 * Runs the player-actions command package's action, waits 500 ms, then clears the handle-playlist
 * flag on the service.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.commandPackageEntities.PlayerActionsCommandPackage
import kotlinx.coroutines.delay

internal suspend fun SignalRService.handleHandlePlaylistWork(pacp: PlayerActionsCommandPackage) {
    pacp.Action()

    delay(500)
    resetHandlePlaylistFlag()
}
