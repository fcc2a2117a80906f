package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.client.models.File
import com.dalbedex.android_tv.client.models.PlaylistItem

/**
 * What PlaylistFileDownloadPlanner found for one playlist: the unique files to fetch and the counts
 * per source. A shared-folder lane that maps no file blocks the playlist.
 */
data class PlaylistFileDownloadPlan(
    val files: List<File>,
    val splitItems: List<PlaylistItem>,
    val validLegacyItemCount: Int,
    val legacyFileCount: Int,
    val splitSourceFileCount: Int,
    val localFileCount: Int,
    val rssFileCount: Int,
    val sharedFolderMappingErrors: List<String>,
) {
    /**
     * Only shared-folder mapping errors block the playlist. The counts never block it.
     */
    val blockingErrors: List<String> get() = sharedFolderMappingErrors
    /**
     * Another name for splitSourceFileCount.
     */
    val splitFileCount: Int get() = splitSourceFileCount
}
