/*
 * Holds border settings for a playlist item, with Gson reading each field from its capitalized
 * key. The numbers default to 0 and the color defaults to null.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

data class BordersSettings
    (
    @SerializedName("Id")val id: Int = 0,
    @SerializedName("PlaylistItemId") val playlistItemId: Int = 0,
    @SerializedName("Color") val color: String? = null,
    @SerializedName("Size") val size: Int = 0
)
