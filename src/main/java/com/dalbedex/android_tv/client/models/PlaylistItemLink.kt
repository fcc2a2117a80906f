package com.dalbedex.android_tv.client.models

/**
 * ZoomLevel defaults to 100. Every other field may be null when absent.
 */
data class PlaylistItemLink (
    val Id: Int? =null,
    val PlaylistItemId: Int? =null,
    val Link: String? =null,
    val IsFile: Boolean? =null,
    val File: File? =null,
    val FileId: String? =null,
    val ZoomLevel : Int =100,
    val PdfStartPage : Int ?=null,
    val Duration : String?=null,
    val RefreshInterval: String?=null,
    val FitToScreen:Boolean?=null
)
