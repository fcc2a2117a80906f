/*
 * Describes a stored file as Gson reads it, with each property bound to its capitalized key.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

/**
 * Every field except sharedDirectoryPath must be passed when building one in code. dateCreated and
 * duration stay raw strings, and size is a Double.
 */
data class File
    (@SerializedName("Id") val id: String,
     @SerializedName("FileName") val fileName: String,
     @SerializedName("IsActive") val isActive: Boolean,
     @SerializedName("Title") val title: String,
     @SerializedName("DateCreated") val dateCreated: String,
     @SerializedName("Size") val size: Double,
     @SerializedName("UserId") val userId: String,
     @SerializedName("Duration") val duration: String?,
     @SerializedName("SharedDirectoryPath") val sharedDirectoryPath: String? = null
    )
