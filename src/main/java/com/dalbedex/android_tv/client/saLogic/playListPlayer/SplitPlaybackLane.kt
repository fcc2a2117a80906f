/*
 * Carries what one lane needs to play: source, state, zoom, PDF paging and mute settings, plus an
 * optional shared folder and instance token.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

data class SplitPlaybackLane(
    val type: PlaybackItemType,
    val name: String?,
    val fileId: String?,
    val fileName: String?,
    val url: String?,
    val path: String?,
    val state: PlaybackItemState,
    val zoomLevel: Int,
    val pdfStartPage: Int,
    val pdfScrollEnabled: Boolean,
    val secondsToScrollPdfPage: Int?,
    val isMuted: Boolean,
    val fitToScreen: Boolean = false,
    val sharedFolder: SplitSharedFolder? = null,
    val instanceToken: Long = 0L
)
