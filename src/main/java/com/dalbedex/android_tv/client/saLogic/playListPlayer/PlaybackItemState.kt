/*
 * Playback status values for an item: an error state or none.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

enum class PlaybackItemState {
    Error, None
}
