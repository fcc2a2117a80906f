/*
 * Contract for finding the playlist folder and deciding, per file or per list, whether files on
 * disk are complete.
 */
package com.dalbedex.android_tv.data.playlistDownload.utils

import com.dalbedex.android_tv.client.models.File

/**
 * Checks file state to determine download requirements.
 */
interface FileStorageChecker {
    fun getPlaylistDirectory(folder: String?): String
    fun areAllFilesDownloaded(items: List<File>, dir: String): Boolean
    fun isFullyDownloaded(file: java.io.File, expectedSize: Double): Boolean
}
