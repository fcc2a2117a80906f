/*
 * Carries a screen's image width and height, with the monitor handler sent under the ScreenId key.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

data class UpdateScreenImageResolution(
    @SerializedName("ScreenId")
    val monitorHandler: String,
    @SerializedName("ImageResolutionWidth")
    val width: Int,
    @SerializedName("ImageResolutionHeight")
    val height: Int,
)
