package com.dalbedex.android_tv.client.models

/**
 * Only Duration and SharedDirectoryPath may be null; every other field must be present.
 */
data class File
    (val Id: String,
     val FileName: String,
     val IsActive: Boolean,
     val Title: String,
     val DateCreated: String,
     val Size: Double,
     val UserId: String,
     val Duration: String?,
     val SharedDirectoryPath: String? = null
    )
