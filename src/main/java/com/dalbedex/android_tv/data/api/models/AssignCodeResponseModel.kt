/*
 * Gson-mapped assign code response; the code and the time left both arrive as strings.
 */
package com.dalbedex.android_tv.data.api.models

import com.google.gson.annotations.SerializedName

data class AssignCodeResponseModel (
    @SerializedName("Code")
    val code: String,
    @SerializedName("TimeLeft")
    val timeLeft: String
)
