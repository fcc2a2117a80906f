/*
 * Builds a download plan for a playlist by collecting files from legacy items, local folder items,
 * split items and RSS configs. Split items are told apart by SplitPlaylistPolicy. Shared-folder
 * splits are resolved lane by lane through SharedFolderSplitMapper, while other splits take the
 * file attached to each link. The merged list keeps one file per id, and the plan also carries
 * per-source counts and error messages for shared-folder lanes that resolve to nothing.
 */
package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.filterValidFiles
import com.dalbedex.android_tv.client.saLogic.playListPlayer.toSharedFolderCacheFileIfNeeded
import com.dalbedex.android_tv.client.saLogic.playListPlayer.toSplitCacheFile
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SharedFolderSplitMapper
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaylistPolicy

object PlaylistFileDownloadPlanner {
    fun build(playlist: Playlist): PlaylistFileDownloadPlan {
        val validLegacyItems = playlist
            .filterValidFiles()
            .filterNot { SplitPlaylistPolicy.isSupported(it) }
        // Only the first link of each legacy item is read, and an item whose first link has no
        // file adds nothing.
        val legacyFiles = validLegacyItems.mapNotNull { it.playlistItemLinks.first().file }

        val splitItems = playlist.playlistItems.filter { SplitPlaylistPolicy.isSupported(it) }
        val sharedFolderSplitItems = splitItems.filter { SplitPlaylistPolicy.isSharedFolderSplit(it) }
        // Each lane yields at most one message, and the blank-path check runs first, so a lane
        // with no path reports only that even when its mapping is also empty.
        val sharedFolderErrors = sharedFolderSplitItems.flatMap { item ->
            item.playlistItemLinks.mapIndexedNotNull { laneIndex, link ->
                val mappedFiles = SharedFolderSplitMapper.filesForLane(item, link)
                when {
                    link.link.isNullOrBlank() ->
                        "shared-folder itemId=${item.id} lane=$laneIndex has no path"
                    mappedFiles.isEmpty() ->
                        "shared-folder itemId=${item.id} lane=$laneIndex has no mapped files"
                    else -> null
                }
            }
        }
        val nonSharedSplitItems = splitItems.filterNot { SplitPlaylistPolicy.isSharedFolderSplit(it) }
        val splitSourceFiles = nonSharedSplitItems.flatMap { item ->
            item.playlistItemLinks.mapNotNull { link ->
                val hydratedFile = link.file
                if (hydratedFile != null) {
                    // For example, fileId "abc" on a file with id "xyz" gives a copy with id
                    // "abc", while a null or blank fileId keeps "xyz".
                    val canonicalId = link.fileId?.takeIf { it.isNotBlank() } ?: hydratedFile.id
                    if (canonicalId == hydratedFile.id) hydratedFile else hydratedFile.copy(id = canonicalId)
                } else {
                    null
                }
            }
        }

        val legacyLocalFiles = playlist.playlistItems
            .filter { it.isLocal && !SplitPlaylistPolicy.isSharedFolderSplit(it) }
            .flatMap { it.playlistFolderFiles.orEmpty() }
        val splitSharedFolderFiles = playlist.playlistItems
            .filter { SplitPlaylistPolicy.isSharedFolderSplit(it) }
            .flatMap { item ->
                item.playlistItemLinks.flatMap { link ->
                    SharedFolderSplitMapper.filesForLane(item, link)
                }.map { it.toSharedFolderCacheFileIfNeeded() }
            }
        // This sum feeds only localFileCount, because the two parts are added to allFiles
        // separately.
        val localFiles = legacyLocalFiles + splitSharedFolderFiles
        val rssFiles = playlist.playlistItems.mapNotNull { it.rssConfigs?.file }

        // Split source files whose id already comes from a non-split item are skipped.
        val nonSplitFileIds = (legacyFiles + legacyLocalFiles + rssFiles).map { it.id }.toHashSet()
        // Ids are compared before toSplitCacheFile runs.
        val splitFiles = splitSourceFiles
            .filterNot { it.id in nonSplitFileIds }
            .map { it.toSplitCacheFile() }

        // distinctBy keeps the first file for each id, so this order gives precedence from legacy
        // through local, split and shared-folder to RSS.
        val allFiles = (legacyFiles + legacyLocalFiles + splitFiles + splitSharedFolderFiles + rssFiles)
            .distinctBy { it.id }

        // splitSourceFileCount counts split files before those already used by non-split items are
        // removed.
        return PlaylistFileDownloadPlan(
            files = allFiles,
            splitItems = splitItems,
            validLegacyItemCount = validLegacyItems.size,
            legacyFileCount = legacyFiles.size,
            splitSourceFileCount = splitSourceFiles.size,
            localFileCount = localFiles.size,
            rssFileCount = rssFiles.size,
            sharedFolderMappingErrors = sharedFolderErrors
        )
    }
}
