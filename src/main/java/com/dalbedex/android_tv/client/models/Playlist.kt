package com.dalbedex.android_tv.client.models

import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.PlaylistItemType
import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import com.dalbedex.android_tv.client.models.machineModel.Machine

data class Playlist (
    val Id : Int =0,
    val PlaylistTitle: String? =null,
    val PlaylistDescription: String? =null,
    val IsActive: Boolean = false,
    val IsRepeated: Boolean = false,
    val MachinePhysicalAddress: String? =null,
    val UserId: String? =null,
    val CompanyId: Int? =null,
    val IsShared: Boolean = false,
    val DateCreated: String? =null,
    val Machine: Machine? =null,
    val PlaylistItems: List<PlaylistItem> =  emptyList(),
    val User: ApplicationUser? =null,
    val Transition :Int = 2,
    val FitToVideoSize :Boolean= false
){
    /**
     * Transition is used as an index into TransitionEffect.entries, so it must lie in 0 until
     * entries.size or this throws IndexOutOfBoundsException. The default 2 selects the third
     * declared entry.
     */
    fun getTransitionEffect():TransitionEffect = TransitionEffect.entries[Transition]

}

fun Playlist.filterValidFiles(): List<PlaylistItem> {
    return PlaylistItems.filter { com.dalbedex.android_tv.client.enumerations.PlaylistItemType == PlaylistItemType.File.ordinal }
}

/**
 * When there are no items, the log shows "[]" and leaves out FitToVideoSize. Otherwise it lists
 * each item and appends FitToVideoSize.
 */
fun Playlist.toLogPrint(): String {
    val playlistItemsLog = if (PlaylistItems.isNullOrEmpty()) {
        "[]"
    } else {
        PlaylistItems.map { it.toPrintLog() }
    }
    // A null Machine serializes to "null" rather than failing.
    val machineLog = Gson().toJson(Machine)
    return if (PlaylistItems.isNullOrEmpty()) {

    "{ \n PlaylistTitle : $PlaylistTitle, \n" +
            " PlaylistItems : $playlistItemsLog, \n" +
            " Machine : $machineLog, \n} "
    }else{
        "{ \n PlaylistTitle : $PlaylistTitle, \n" +
                " PlaylistItems : $playlistItemsLog, \n" +
                " Machine : $machineLog, \n" +
                " FitToVideoSize : $FitToVideoSize" +
                "} "
    }
}
