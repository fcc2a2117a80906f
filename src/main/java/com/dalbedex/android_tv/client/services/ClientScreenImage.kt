/*
 * Gson-mapped payload carrying a screen image with machine and screen identifiers, whose JSON keys
 * are given by SerializedName rather than property names.
 */
package com.dalbedex.android_tv.client.services

import com.google.gson.annotations.SerializedName

data class ClientScreenImage(
    @SerializedName("MachinePhysicalAddress")
    val physicalAddress: String? = null,

    @SerializedName("ScreenId")
    val screenId: String? = null,

    @SerializedName("Image")
    val image: String? = null,

    @SerializedName("ScreenIndex")
    val screenIndex: Int = 0
)
