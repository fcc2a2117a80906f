package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.enumerations.Order

data class PlaylistItem(
    val Id: Int = 0,
    val PlaylistId: Int = 0,
    val PlaylistItemType: Int = 0,
    val PlaylistItemTitle: String? = null,
    val IsLead: Boolean = false,
    val OpenInFullScreen: Boolean = false,
    val SkipIfNoInternet: Boolean = false,
    val IncognitoMode: Boolean = false,
    val IsMuted: Boolean = false,
    val LauncherId: Int? = null,
    val Duration: String? = null,
    val CustomParameters: String? = null,
    val Url: String? = null,
    val Position: Int = 0,
    val LocalLauncher: String? = null,
    val IsLocal: Boolean = false,
    val PlaylistFileName: String? = null,
    val ExactVideoDuration: String? = null,
    val LayoutSplitViewType: Int? = null,
    val IsContentStretched: Boolean? = null,
    val Launcher: Launcher? = null,
    val PlaylistItemLinks: List<PlaylistItemLink> = emptyList(),
    val PdfScrollEnabled: Boolean = false,
    val SecondsToScrollPdfPage: Int? = null,
    val RssConfigs: RssTicketSettings? = null,
    @SerializedName("BordersSettings")
    val bordersSettings: BordersSettings? = null,
    @SerializedName("PlaylistFolderFiles")
    val playlistFolderFiles: List<File>? = null,
    @SerializedName("Order") val order: Order = Order.ASC,
    @SerializedName("PdfPageDuration") val pdfPageDuration: String? = null,
    @SerializedName("TimerConfig") val timerConfig: TimerConfig? = null,
    @SerializedName("FolderItemDuration") val folderItemDuration: String? = null,
    @SerializedName("UseExactFolderDuration") val useExactFolderDuration: Boolean = false,
    @SerializedName("IsTouchAllowed") val isTouchAllowed: Boolean = true,
)
