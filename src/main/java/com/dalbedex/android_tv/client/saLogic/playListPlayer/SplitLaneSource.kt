/*
 * Holds where one split lane's content comes from; invalid builds an Image-typed source already
 * marked Error, keeping only the name.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

private data class SplitLaneSource(
    val type: PlaybackItemType,
    val name: String?,
    val fileName: String? = null,
    val url: String? = null,
    val path: String? = null,
    val state: PlaybackItemState = PlaybackItemState.None
) {
    companion object {
        fun invalid(name: String?) = SplitLaneSource(PlaybackItemType.Image, name, state = PlaybackItemState.Error)
    }
}
