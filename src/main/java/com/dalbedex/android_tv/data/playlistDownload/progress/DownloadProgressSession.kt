package com.dalbedex.android_tv.data.playlistDownload.progress

/**
 * Represents a download progress session — holds info about playlist download and tracking.
 */
data class DownloadProgressSession(
    val id: Long,
    val playlistId: Int,
    val signature: String,
    val title: String,
    val totalFiles: Int,
    val totalMb: Double
)
