package com.dalbedex.android_tv.api.models

import com.google.gson.annotations.SerializedName

/**
 * TimeLeft arrives as a string and is not parsed here.
 */
data class AssignCodeResponseModel (
    @SerializedName("Code")
    val Code: String,
    @SerializedName("TimeLeft")
    val TimeLeft: String
)
