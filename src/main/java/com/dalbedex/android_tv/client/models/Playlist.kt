/*
 * Holds a playlist as Gson reads it from JSON keys, with helpers that keep only file items and
 * build a text for logs. Every property has a default, so Kotlin also generates a no-argument
 * constructor, and keys missing from the JSON keep those defaults.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName
import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.PlaylistItemType
import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import com.dalbedex.android_tv.client.models.machineModel.Machine

data class Playlist (
    @SerializedName("Id") val id : Int =0,
    @SerializedName("PlaylistTitle") val playlistTitle: String? =null,
    @SerializedName("PlaylistDescription") val playlistDescription: String? =null,
    @SerializedName("IsActive") val isActive: Boolean = false,
    @SerializedName("IsRepeated") val isRepeated: Boolean = false,
    @SerializedName("MachinePhysicalAddress") val machinePhysicalAddress: String? =null,
    @SerializedName("UserId") val userId: String? =null,
    @SerializedName("CompanyId") val companyId: Int? =null,
    @SerializedName("IsShared") val isShared: Boolean = false,
    @SerializedName("DateCreated") val dateCreated: String? =null,
    @SerializedName("Machine") val machine: Machine? =null,
    @SerializedName("PlaylistItems") val playlistItems: List<PlaylistItem> =  emptyList(),
    @SerializedName("User") val user: ApplicationUser? =null,
    @SerializedName("Transition") val transition :Int = 2,
    @SerializedName("FitToVideoSize") val fitToVideoSize :Boolean= false
){
    /**
     * Recomputed on each read by using transition as an index into the enum's entries, so the
     * default 2 picks the third constant and a value outside the range throws.
     */
    val transitionEffect: TransitionEffect get() = TransitionEffect.entries[transition]

}

/**
 * Compares the raw integer type with the File constant's ordinal, so it only works while the enum
 * order matches the numbers in the JSON.
 */
fun Playlist.filterValidFiles(): List<PlaylistItem> {
    return playlistItems.filter { it.playlistItemType == PlaylistItemType.File.ordinal }
}

fun Playlist.toLogPrint(): String {
    // playlistItems is typed non-null, but Gson can still write null into it when the JSON holds
    // null, and isNullOrEmpty covers that case.
    val playlistItemsLog = if (playlistItems.isNullOrEmpty()) {
        "[]"
    } else {
        // The mapped list is printed through its toString, so the items appear comma-separated
        // inside brackets.
        playlistItems.map { it.toPrintLog() }
    }
    // A null machine serializes to "null" rather than failing.
    val machineLog = Gson().toJson(machine)
    // Only the non-empty branch appends FitToVideoSize.
    return if (playlistItems.isNullOrEmpty()) {

    "{ \n PlaylistTitle : $playlistTitle, \n" +
            " PlaylistItems : $playlistItemsLog, \n" +
            " Machine : $machineLog, \n} "
    }else{
        "{ \n PlaylistTitle : $playlistTitle, \n" +
                " PlaylistItems : $playlistItemsLog, \n" +
                " Machine : $machineLog, \n" +
                " FitToVideoSize : $fitToVideoSize" +
                "} "
    }
}
