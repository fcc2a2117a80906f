package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.dalbedex.android_tv.client.models.RssTicketSettings
import com.dalbedex.android_tv.client.models.TimerConfig

/**
 * Data class, so equality and hashCode cover every constructor field, including the mutable ones;
 * changing a var after using the item as a map key or set entry breaks lookups.
 */
data class PlaybackItem(
    var id: String,
    var position: Int,
    var name: String?,
    var duration: String,
    var type: PlaybackItemType,
    var url: String?, //Only available for Online/URL medias
    var path: String?, //Only available for Local/Upload medias - will have the location of the file
    var state: PlaybackItemState?,

    //Playback options for PDF
    var pdfScrollEnabled: Boolean,
    var secondsToScrollPdfPage: Int?,
    val pdfStartPage: Int,


    var isLead: Boolean,
    var skipIfNoInternet: Boolean,
    val isTouchAllowed: Boolean = true,

    var zoomLevel: Int,

    //RSS Feeds
    val rssConfigs: RssTicketSettings?,

    val timerConfig: TimerConfig?,

    val split: SplitPlayback? = null,

    val fitToScreen: Boolean = false
)
