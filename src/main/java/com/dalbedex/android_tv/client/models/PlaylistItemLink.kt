/*
 * Holds one link of a playlist item as Gson reads it. Almost every field is nullable, so a missing
 * key leaves null.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

data class PlaylistItemLink (
    @SerializedName("Id") val id: Int? =null,
    @SerializedName("PlaylistItemId") val playlistItemId: Int? =null,
    @SerializedName("Link") val link: String? =null,
    @SerializedName("IsFile") val isFile: Boolean? =null,
    @SerializedName("File") val file: File? =null,
    @SerializedName("FileId") val fileId: String? =null,
    @SerializedName("ZoomLevel") val zoomLevel : Int =100,
    @SerializedName("PdfStartPage") val pdfStartPage : Int ?=null,
    @SerializedName("Duration") val duration : String?=null,
    @SerializedName("RefreshInterval") val refreshInterval: String?=null,
    @SerializedName("FitToScreen") val fitToScreen:Boolean?=null
)
