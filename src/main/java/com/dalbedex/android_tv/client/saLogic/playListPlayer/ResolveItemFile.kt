/*
 * Extension that delegates file resolution for an item to getAbsolutePathToFile.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import java.io.File

suspend fun PlaylistPlayer.resolveItemFile(item: PlaybackItem): File? =
    getAbsolutePathToFile(item)
