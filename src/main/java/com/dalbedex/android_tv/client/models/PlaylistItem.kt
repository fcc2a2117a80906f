/*
 * Describes one playlist entry as Gson reads it, with each JSON key named by a SerializedName
 * annotation. Most properties are nullable or have a default, so an entry with only some keys
 * still builds. The one extension turns an item into a short log line, which Playlist.toLogPrint
 * joins for each item. Durations stay as raw strings here and are not parsed.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.enumerations.Order

data class PlaylistItem(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("PlaylistId") val playlistId: Int = 0,
    @SerializedName("PlaylistItemType") val playlistItemType: Int = 0,
    @SerializedName("PlaylistItemTitle") val playlistItemTitle: String? = null,
    @SerializedName("IsLead") val isLead: Boolean = false,
    @SerializedName("OpenInFullScreen") val openInFullScreen: Boolean = false,
    @SerializedName("SkipIfNoInternet") val skipIfNoInternet: Boolean = false,
    @SerializedName("IncognitoMode") val incognitoMode: Boolean = false,
    @SerializedName("IsMuted") val isMuted: Boolean = false,
    @SerializedName("LauncherId") val launcherId: Int? = null,
    @SerializedName("Duration") val duration: String? = null,
    @SerializedName("CustomParameters") val customParameters: String? = null,
    @SerializedName("Url") val url: String? = null,
    @SerializedName("Position") val position: Int = 0,
    @SerializedName("LocalLauncher") val localLauncher: String? = null,
    @SerializedName("IsLocal") val isLocal: Boolean = false,
    @SerializedName("PlaylistFileName") val playlistFileName: String? = null,
    @SerializedName("ExactVideoDuration") val exactVideoDuration: String? = null,
    @SerializedName("LayoutSplitViewType") val layoutSplitViewType: Int? = null,
    @SerializedName("IsContentStretched") val isContentStretched: Boolean? = null,
    @SerializedName("Launcher") val launcher: Launcher? = null,
    @SerializedName("PlaylistItemLinks") val playlistItemLinks: List<PlaylistItemLink> = emptyList(),
    @SerializedName("PdfScrollEnabled") val pdfScrollEnabled: Boolean = false,
    @SerializedName("SecondsToScrollPdfPage") val secondsToScrollPdfPage: Int? = null,
    @SerializedName("RssConfigs") val rssConfigs: RssTicketSettings? = null,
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

/**
 * The leading newline puts each item on its own line inside the printed list, and a null title or
 * duration prints as the word null.
 */
fun PlaylistItem.toPrintLog():String{
    return "\n{ Position:$position, Title:$playlistItemTitle, Duration:$duration }"
}
