/*
 * Received model of client screens plus the machine's address, name and Android flag, which Gson
 * maps from the key IsAndroid.
 */
package com.dalbedex.android_tv.realTimeInteraction.receivedDataModels

import com.google.gson.annotations.SerializedName

data class ScreenFramesContainer(
    val screens: List<ClientScreen>? = null,
    val machinePhysicalAddress : String? = null,
    val machineName : String ? = null,

    @SerializedName("IsAndroid")
    val isAndroid : Boolean = true
)
